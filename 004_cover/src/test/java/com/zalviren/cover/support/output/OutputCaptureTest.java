package com.zalviren.cover.support.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class OutputCaptureTest {

  @Test
  void capturesBothStreamsLineByLineAndRestoresThem() {
    final PrintStream savedOut = System.out;
    final PrintStream savedErr = System.err;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final PrintStream consoleStream = new PrintStream(console, true);
    final Logger logger = (Logger) LoggerFactory.getLogger(OutputCapture.class);
    final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    logger.addAppender(appender);
    logger.setLevel(Level.DEBUG);
    try {
      System.setOut(consoleStream);
      System.setErr(consoleStream);
      try (OutputCaptureHandle capture = OutputCaptureHandle.create()) {
        System.out.print("first\r\n");
        System.err.println("second");
        System.out.println("third");
        assertEquals("", console.toString());
      }
      assertSame(consoleStream, System.out);
      assertSame(consoleStream, System.err);
    } finally {
      System.setOut(savedOut);
      System.setErr(savedErr);
      logger.detachAppender(appender);
    }
    final List<String> logged = appender.list.stream()
        .map(ILoggingEvent::getFormattedMessage)
        .collect(Collectors.toList());
    assertEquals(List.of("out first", "err second", "out third"), logged);
  }
}
