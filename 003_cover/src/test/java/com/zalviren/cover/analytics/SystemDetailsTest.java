package com.zalviren.cover.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analytics.system.SystemDetails;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SystemDetailsTest {

  @Test
  void describesThisMachine() {
    Map<String, String> details = SystemDetails.collectProperties();

    assertEquals(Set.of("cover-operating-system", "cover-cpu", "cover-ram-bytes"), details.keySet());
    assertFalse(details.get("cover-operating-system").isEmpty());
    assertTrue(Long.parseLong(details.get("cover-ram-bytes")) > 0);
  }
}
