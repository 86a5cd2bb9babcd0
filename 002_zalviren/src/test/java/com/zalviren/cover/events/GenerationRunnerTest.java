package com.zalviren.cover.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.message.environment.ExecutionPolicyRulesParserMessage;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.sandbox.state.Sandbox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A generation run that GenerationRunnerFactory makes, as the write-tests action starts it.
 */
class GenerationRunnerTest {

  /** The run's driver finds the isolation jar that the build makes beside this module. */
  @BeforeAll
  static void isolationJar() throws Exception {
    try (Stream<Path> jars = Files.list(Paths.get("../isolation/target"))) {
      System.setProperty("com.zalviren.springIsolationJar", jars
          .filter(jar -> jar.getFileName().toString().matches("cover-isolation-.*\\.jar"))
          .findFirst().orElseThrow().toAbsolutePath().toString());
    }
  }

  @Test
  void aRunStopsWithTheSandboxErrorWhileTheSandboxRulesAreNotShipped(@TempDir Path dir) {
    RunEvents events = new RunEvents();
    List<AnalyticsEvent> recorded = new ArrayList<>();
    AnalyticsSink sink = new AnalyticsSink() {
      @Override
      public void record(AnalyticsEvent event) {
        recorded.add(event);
      }

      @Override
      public void close() {
      }
    };
    GenerationContext context = new GenerationContext() {
      @Override
      public void addListener(EventListener listener) {
      }

      @Override
      public Classpath getClasspath() {
        return Classpath.buildClasspath();
      }

      @Override
      public Path getJavaExecutable() {
        return dir;
      }

      @Override
      public void cancel() {
      }
    };
    try (AnalysisSession session = RunPhasesTest.session(dir)) {
      session.setTempDirectory(dir);
      new GenerationRunnerFactory()
          .create(session, context, sink, session.getCombinerEnvironment(), null,
              new CompositeListener().addListener(events), LogAppenders.fromConfiguredAppenders())
          .execute();
    }

    // the sandbox's built-in execution policy is read from encrypted rules this build does not
    // ship, so the run ends before its preparation, with the error on the listener
    assertEquals(
        List.of("error " + Messages2.SANDBOX_ERROR + ": " + Messages2.SANDBOX_STARTUP_ERROR),
        events.seen);
    assertEquals(List.of(), recorded);
    BaseException cause = assertInstanceOf(BaseException.class, Sandbox.current().getError());
    assertInstanceOf(ExecutionPolicyRulesParserMessage.class, cause.getBaseMessage());
  }
}
