package com.zalviren.intellij.plugin.telemetry.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.diagnostic.MessagePool;
import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.sun.net.httpserver.HttpServer;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fatal error of the plug-in's code, logged in the host and handed by the host to the error
 * handler that plugin.xml registers (as the IDE's error dialog does), reaches the Sentry client, which the setting points at a local
 * server.
 */
class ErrorReportTest {

  @Test
  void fatalErrorGoesToTheSentryAddress(@TempDir Path dir) throws Exception {
    List<String> received = new CopyOnWriteArrayList<>();
    HttpServer sentry = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    sentry.createContext("/", exchange -> {
      boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
      try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
        received.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    sentry.start();
    System.setProperty(SentryErrorReporter.DSN_PROPERTY,
        "http://public:secret@localhost:" + sentry.getAddress().getPort() + "/42?async=false");
    try {
      PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
      host.openProject(dir, Collections.emptyList());
      ApplicationManager.getApplication().getService(CoverSettingsConfig.class).setCollectAnalytics(true);
      MessagePool.getInstance().clearErrors();
      Logger.getInstance(ErrorReportTest.class).error("writing failed", new IllegalStateException("disk gone"));
      host.reportErrors();

      for (int i = 0; i < 100 && received.isEmpty(); i++) {
        TimeUnit.MILLISECONDS.sleep(50);
      }
      assertEquals(1, received.size());
      assertTrue(received.get(0).startsWith("/api/42/store/"), received.get(0));
      assertTrue(received.get(0).contains("disk gone"), received.get(0));
      host.exit();
    } finally {
      System.clearProperty(SentryErrorReporter.DSN_PROPERTY);
      sentry.stop(0);
    }
  }
}
