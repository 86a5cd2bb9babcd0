package com.zalviren.cover.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.combiner.events.QualifiedNames;
import com.zalviren.cover.analytics.pulse.PulseAnalyticsSink;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PulseAnalyticsSinkTest {

  @Test
  void postsTheMetricWithItsFields() throws Exception {
    try (LocalServer server = new LocalServer(200)) {
      PulseAnalyticsSink sink = new PulseAnalyticsSink("install 1", "cover", "1.2", server.url() + "/metrics");
      sink.record(new QualifiedNames("tests written", 3, Instant.ofEpochSecond(1700000000),
          Map.of("os/name", "linux x64")));
      sink.close();

      assertEquals(1, server.requests.size());
      LocalServer.Request request = server.requests.get(0);
      assertEquals("POST", request.method);
      assertEquals("/metrics", request.path);
      assertEquals(new ObjectMapper().readTree("{\"domain\":\"cp\",\"asset\":\"cover\","
              + "\"metric\":\"tests.written\",\"value\":3,\"timestamp\":1700000000,"
              + "\"tags\":{\"os.name\":\"linux.x64\",\"id\":\"install.1\",\"version\":\"1.2\"}}"),
          new ObjectMapper().readTree(request.body));
    }
  }

  @Test
  void closeReportsFailedPosts() throws Exception {
    try (LocalServer server = new LocalServer(500)) {
      PulseAnalyticsSink sink = new PulseAnalyticsSink("id", "cover", "1.2", server.url());
      sink.record(new QualifiedNames("load", 1, Instant.ofEpochSecond(1), Map.of()));

      IOException failure = assertThrows(IOException.class, sink::close);
      assertEquals(1, failure.getSuppressed().length);
    }
  }
}
