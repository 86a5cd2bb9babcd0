package com.zalviren.cover.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteLogAppenderTest {

  @Test
  void serviceLogGoesThroughTheRemoteAppenderToTheSink() throws Exception {
    // Configure logback as a started service is: with the shipped logback-remote-service.xml.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    context.reset();
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    configurator.doConfigure(getClass().getResource("/logback-remote-service.xml"));

    BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    RemoteLogAppender.attach(received::add, "analyzer");

    Logger logger = LogSupport.getLogger(RemoteLogAppenderTest.class);
    Object unprintable = new Object() {
      @Override
      public String toString() {
        throw new IllegalStateException("no text");
      }
    };
    logger.warn(LogSupport.getVerboseMarker(), "analysed {} in {}", "Foo.bar", unprintable,
        new IllegalArgumentException("bad input"));

    ILoggingEvent event = null;
    for (byte[] bytes; event == null && (bytes = received.poll(10, TimeUnit.SECONDS)) != null; ) {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
        ILoggingEvent candidate = (ILoggingEvent) in.readObject();
        if (RemoteLogAppenderTest.class.getName().equals(candidate.getLoggerName())) {
          event = candidate;
        }
      }
    }
    assertNotNull(event, "no event reached the sink");
    assertEquals("analysed {} in {}", event.getMessage());
    assertArrayEquals(new Object[] {"Foo.bar", "[FAILED toString()]"}, event.getArgumentArray());
    assertEquals("analysed Foo.bar in [FAILED toString()]", event.getFormattedMessage());
    assertTrue(event.getThreadName().startsWith("analyzer-service:"), event.getThreadName());
    assertEquals("VERBOSE_INFO", event.getMarkerList().get(0).getName());
    assertEquals("bad input", event.getThrowableProxy().getMessage());
  }

  /** A second appender, as a logging reconfiguration makes, shares the running dispatcher. */
  @Test
  void aSecondAppenderCanBeMade() {
    new RemoteLogAppender();
    assertDoesNotThrow(() -> new RemoteLogAppender());
  }

  /** The dispatcher, waiting for a sink or for events, does not keep the JVM from exiting. */
  @Test
  void theDispatcherDoesNotKeepTheJvmAlive() {
    new RemoteLogAppender();
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("Service log dispatcher")).findFirst().orElseThrow().isDaemon());
  }
}
