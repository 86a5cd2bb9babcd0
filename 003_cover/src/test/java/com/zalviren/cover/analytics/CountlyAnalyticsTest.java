package com.zalviren.cover.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.combiner.events.QualifiedNames;
import com.zalviren.cover.analytics.countly.CountlyAnalytics;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountlyAnalyticsTest {

  private static Map<String, String> form(String body) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] parts = pair.split("=", 2);
      fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }
    return fields;
  }

  @Test
  void eventsReachTheServerWithTheirFields(@TempDir Path cache) throws Exception {
    try (LocalServer server = new LocalServer(200)) {
      CountlyAnalytics analytics =
          new CountlyAnalytics(server.url(), "2.0", "device-7", "cover", cache.resolve("countly"), "key-1");
      // a zero count sends nothing
      analytics.record(new QualifiedNames("skipped", 0, Instant.ofEpochSecond(5), Map.of()));
      analytics.record(new QualifiedNames("tests", 4, Instant.ofEpochSecond(1700000000), Map.of("lang", "java")));
      analytics.close();

      List<Map<String, String>> events = server.requests.stream()
          .peek(request -> assertEquals("POST", request.method))
          .peek(request -> assertEquals("/i", request.path))
          .map(request -> form(request.body))
          .filter(fields -> fields.containsKey("events"))
          .collect(Collectors.toList());
      assertEquals(1, events.size());
      Map<String, String> fields = events.get(0);
      assertEquals("key-1", fields.get("app_key"));
      assertEquals("device-7", fields.get("device_id"));
      assertEquals("2.0", fields.get("app_version"));
      JsonNode sent = new ObjectMapper().readTree(fields.get("events"));
      assertEquals(1, sent.size());
      assertEquals("tests", sent.get(0).get("key").asText());
      assertEquals(4, sent.get(0).get("count").asInt());
      assertEquals(new ObjectMapper().readTree("{\"product\":\"cover\",\"timestamp\":\"1700000000\",\"lang\":\"java\"}"),
          sent.get(0).get("segmentation"));
      // the session's end follows, as consent for sessions was given
      assertTrue(server.requests.stream().anyMatch(request -> form(request.body).containsKey("end_session")));
    }
  }
}
