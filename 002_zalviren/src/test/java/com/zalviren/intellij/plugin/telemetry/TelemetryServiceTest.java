package com.zalviren.intellij.plugin.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.sun.net.httpserver.HttpServer;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import com.zalviren.intellij.plugin.telemetry.survey.SurveyResult;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With telemetry switched on in the settings, the events of the plug-in's actions go through
 * TelemetryService to the sink that the plug-in's META-INF/telemetry.properties selects; here the
 * plug-in folder's properties point it at a local HTTP server.
 */
class TelemetryServiceTest {

  @Test
  void actionEventsReachTheConfiguredSink(@TempDir Path dir) throws Exception {
    String sent = eventsSentWhile(dir, host -> host.perform("Cover.Welcome", null));
    assertTrue(sent.contains("Welcome Screen Opened"), sent);
    assertTrue(sent.contains("\"projectToken\":\"local\""), sent);
  }

  @Test
  void bothEventsOfASubmittedSurveyAreSentUnderItsName(@TempDir Path dir) throws Exception {
    String sent = eventsSentWhile(dir, host -> ApplicationManager.getApplication().getService(TelemetryService.class)
        .submitSurvey("Feedback", new SurveyResult(Map.of("score", "5"), null), false, LocalDateTime.now()));
    assertEquals(2, sent.split("\"eventName\":\"Feedback - Submit\"", -1).length - 1, sent);
  }

  private String eventsSentWhile(Path dir, Consumer<PluginHost> step) throws Exception {
    List<String> bodies = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      Path plugin = dir.resolve("plugin");
      Files.createDirectories(plugin.resolve("META-INF"));
      try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
        Files.copy(in, plugin.resolve("META-INF/plugin.xml"));
      }
      Files.writeString(plugin.resolve("META-INF/telemetry.properties"), "backend=cover-reports\n"
          + "api_url=http://localhost:" + server.getAddress().getPort() + "/events\nserver_app_key=local\n");
      ClassLoader loader = new URLClassLoader(new URL[] {plugin.toUri().toURL()}, getClass().getClassLoader());
      PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), loader);
      host.openProject(dir.resolve("project"), Collections.emptyList());
      ApplicationManager.getApplication().getService(CoverSettingsConfig.class).setCollectAnalytics(true);

      step.accept(host);
      host.exit();

      return String.join("\n", bodies);
    } finally {
      server.stop(0);
    }
  }
}
