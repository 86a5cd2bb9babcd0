package com.zalviren.cover.preparation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class JUnitVersionFinderTest {

  private static URL jarOf(Class<?> type) {
    return type.getProtectionDomain().getCodeSource().getLocation();
  }

  @Test
  void findsTheJUnitVersionOnAClassPath() {
    assertEquals(Optional.of("4.13.2"),
        JUnitVersionFinder.findJUnitVersion(new URL[] {jarOf(junit.runner.Version.class)}));
    // JUnit 5 is looked for first
    assertEquals(Optional.of("5.10.3"), JUnitVersionFinder.findJUnitVersion(
        new URL[] {jarOf(junit.runner.Version.class), jarOf(Assertions.class)}));
    assertEquals(Optional.empty(),
        JUnitVersionFinder.findJUnitVersion(new URL[] {jarOf(JUnitVersionFinder.class)}));
  }
}
