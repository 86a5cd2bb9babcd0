package com.zalviren.cover.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.read.ListAppender;

import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.api.BuildException;
import com.zalviren.cover.preparation.PreparationTask;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogAspectTest {

  private static final String SIGNATURE = "CoverageProviderResult com.zalviren.cover.preparation.PreparationTask.run()";

  private final Logger logger = (Logger) LoggerFactory.getLogger(PreparationTask.class);
  private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

  @BeforeEach
  void attach() {
    appender.start();
    logger.addAppender(appender);
    logger.setLevel(Level.INFO);
  }

  @AfterEach
  void detach() {
    logger.detachAppender(appender);
  }

  private List<String> lines() {
    return appender.list.stream()
        .map(e -> e.getLevel() + " " + e.getFormattedMessage())
        .collect(Collectors.toList());
  }

  @Test
  void logsEntryAndExit() throws Exception {
    new PreparationTask(null, new Analysis(List.of("project"), false), null, null).run();

    assertEquals(List.of("INFO Entering " + SIGNATURE, "INFO Leaving " + SIGNATURE), lines());
  }

  @Test
  void logsEntryAndErrorWithTheFailure() {
    PreparationTask task = new PreparationTask(null, new Analysis(List.of(), false), null, null);

    assertThrows(BuildException.class, task::run);

    assertEquals(List.of("INFO Entering " + SIGNATURE, "ERROR Error in " + SIGNATURE), lines());
    ThrowableProxy failure = (ThrowableProxy) appender.list.get(1).getThrowableProxy();
    assertInstanceOf(BuildException.class, failure.getThrowable());
  }
}
