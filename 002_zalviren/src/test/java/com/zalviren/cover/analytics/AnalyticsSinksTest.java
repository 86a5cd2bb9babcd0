package com.zalviren.cover.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.http.HttpTrackerFactory;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The telemetry events go to the sink that META-INF/telemetry.properties selects, here posting to
 * a local HTTP server put in the place of its api_url.
 */
class AnalyticsSinksTest {
  private HttpServer server;
  private final List<String> bodies = new CopyOnWriteArrayList<>();

  @BeforeEach
  void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private AnalyticsSink sink(String backend, String appKey) {
    String apiUrl = "http://localhost:" + server.getAddress().getPort() + "/events";
    // The argument order TelemetryService passes them in.
    return AnalyticsSinks.create(backend, true, "com.zalviren.cover.intellij", "1.0", appKey, apiUrl,
        "telemetry-id", "host stand-in", "2023.1", "session");
  }

  @Test
  void configuredSinkPostsTheEventToTheServer() throws Exception {
    Properties properties = new Properties();
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/telemetry.properties")) {
      properties.load(in);
    }
    AnalyticsSink sink = sink(properties.getProperty("backend"), properties.getProperty("server_app_key"));
    sink.record(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.load"));
    sink.close();

    assertEquals(1, bodies.size());
    String body = bodies.get(0);
    assertTrue(body.contains("\"distinctId\":\"telemetry-id\""), body);
    assertTrue(body.contains("\"projectToken\":\"" + properties.getProperty("server_app_key") + "\""), body);
    assertTrue(body.contains("Intellij Plugin"), body);
  }

  @Test
  void noSinkForAMissingOrUnknownBackendAndUnlistedEventsAreDropped() throws Exception {
    assertSame(AnalyticsSinks.NO_OP_SINK, sink(null, "key"));
    assertSame(AnalyticsSinks.NO_OP_SINK, sink("carrier-pigeon", "key"));

    AnalyticsSink sink = sink("cover-reports", "key");
    sink.record(GeneratorUtils.createMessageFromPairs("not a telemetry event"));
    sink.close();
    assertEquals(List.of(), bodies);
  }

  /** A sender posting a second event leaves the first event's items out of it. */
  @Test
  void aSenderPostsEachEventWithItsOwnItemsOnly() {
    EventSender sender = new HttpTrackerFactory().createSender(
        "http://localhost:" + server.getAddress().getPort() + "/events", "telemetry-id", "key");
    EventPayloadBuilder builder = new EventPayloadBuilder("Intellij Plugin", "1.0", Optional.empty(),
        Optional.empty(), Optional.empty());
    sender.send(GeneratorUtils.createMessageFromPairs("Welcome Screen Opened", "initiator", "Startup"), builder);
    sender.send(GeneratorUtils.createMessageFromPairs("com.zalviren.cover.exit"), builder);

    assertEquals(2, bodies.size());
    assertTrue(bodies.get(0).contains("\"initiator\":\"Startup\""), bodies.get(0));
    assertFalse(bodies.get(1).contains("initiator"), bodies.get(1));
  }
}
