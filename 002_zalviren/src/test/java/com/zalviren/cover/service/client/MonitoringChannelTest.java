package com.zalviren.cover.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;
import ch.qos.logback.core.read.ListAppender;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.PrivateMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The monitoring channel between the plug-in and the analyzer service it launches: the plug-in's
 * {@link AnalyzerServer} on a loopback port, the service's {@link MonitoringClient} calling back
 * into it over gRPC (the ClientCallbackService messages of part 001).
 */
class MonitoringChannelTest {
  private static final Member PRIVATE = Member.of("com.example.Shop", "total", "()I");
  private static final Member OTHER = Member.of("com.example.Shop", "add", "(I)V");

  /** The plug-in's answers: one method is private, the class has two methods. */
  private final TestabilityLookup lookup = new TestabilityLookup() {
    @Override
    public Optional<TestabilityMessage> findTestabilityMessage(Member method) {
      return method.equals(PRIVATE) ? Optional.of(new PrivateMethodMessage()) : Optional.empty();
    }

    @Override
    public Set<Member> findMethods(String className) {
      return className.equals("com.example.Shop")
          ? new LinkedHashSet<>(Arrays.asList(PRIVATE, OTHER))
          : Collections.emptySet();
    }
  };

  private AnalyzerServer server;
  private MonitoringClient client;

  @BeforeEach
  void start() {
    server = new AnalyzerServer(lookup);
    client = new MonitoringClient(server.getPort());
  }

  @AfterEach
  void stop() {
    server.shutdown();
  }

  @Test
  void serviceReportsItsPortAndAsksTheLookUps() {
    assertTrue(client.waitForReady(Duration.ofSeconds(10)));
    assertEquals(0, server.getRequestedPort());

    client.sendPort(43117);
    assertEquals(43117, server.getRequestedPort());

    Optional<TestabilityMessage> message = client.getTestability(PRIVATE);
    assertInstanceOf(PrivateMethodMessage.class, message.get());
    assertFalse(client.getTestability(OTHER).isPresent());

    assertEquals(new LinkedHashSet<>(Arrays.asList(PRIVATE, OTHER)), client.findMethods("com.example.Shop"));
    assertTrue(client.findMethods("com.example.Empty").isEmpty());
  }

  @Test
  void serviceLogEventsReachThePluginLog() throws Exception {
    ch.qos.logback.classic.Logger target =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(AnalyzerServiceImpl.class);
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    target.addAppender(appender);
    try {
      LoggingEvent event = new LoggingEvent(getClass().getName(),
          ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("service"),
          Level.WARN, "analysis of {} timed out", null, new Object[] {"Shop.total"});
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(LoggingEventVO.build(event));
      }
      client.write(bytes.toByteArray());
      // bytes that are no serialized event are dropped, and the channel stays usable
      client.write(new byte[] {1, 2, 3});

      assertEquals(1, appender.list.size());
      assertEquals("analysis of Shop.total timed out", appender.list.get(0).getFormattedMessage());
      assertEquals(Level.WARN, appender.list.get(0).getLevel());
    } finally {
      target.detachAppender(appender);
    }
  }

  @Test
  void pingFailsOnceTheServerIsDown() {
    assertTrue(client.waitForReady(Duration.ofSeconds(10)));
    server.shutdown();
    assertFalse(client.ping(Duration.ofSeconds(2)));
  }
}
