package com.zalviren.cover.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.EventListener;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.analyzer.AnalyzerServiceProcessTest;
import com.zalviren.cover.testrun.CompilingTestRunnerTest;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A write-tests run behind the licence gate and the run's sandbox check, from its driver on: the
 * run starts the analyzer service as a child process, asks it for tests of a small project's class
 * and reports what it got through the run's listener.
 */
@Timeout(240)
class InvokeDriverTest {

  @Test
  void aRunReachesTheServiceAndReportsItsSandboxRulesError(@TempDir Path dir) throws Exception {
    Path classes = AnalyzerServiceProcessTest.calcProject(dir);

    // the service's jar (its Main on this JVM's class path) and the isolation jar the build makes
    System.setProperty("com.zalviren.assertionSuggestionJar",
        AnalyzerServiceProcessTest.serviceJar(dir).toString());
    CompilingTestRunnerTest.isolationJar();

    Configuration configuration =
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(classes.toString()))
            .withEnabled(Feature.ANALYZER_SERVICE, Feature.SKELETON_TESTS_ONLY)
            .withAnalyzerServiceIdleTimeout(Duration.ofMinutes(2))
            .withPerMethodTimeouts(
                new Timeouts(Duration.ofSeconds(10), Duration.ofSeconds(30), Duration.ofMinutes(1)));
    List<String> seen = new ArrayList<>();
    TestGenerationListener events = new TestGenerationListener() {
      @Override
      public void onClassCompleted(
          com.zalviren.cover.commons.reflect.ClassUnderTest target, Optional<BaseMessage> cause, boolean skipped) {
        seen.add("completed " + target + " " + cause.map(BaseMessage::getMessage).orElse(""));
      }

      @Override
      public void onSessionMessage(Optional<BaseMessage> message) {
        seen.add("session " + message.map(m -> m.getClass().getSimpleName()).orElse(""));
      }
    };
    GenerationContext context = new GenerationContext() {
      @Override
      public void addListener(EventListener listener) {
      }

      @Override
      public Classpath getClasspath() {
        return configuration.getClasspath();
      }

      @Override
      public Path getJavaExecutable() {
        return Paths.get(System.getProperty("java.home"), "bin", "java");
      }

      @Override
      public void cancel() {
      }
    };
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try (AnalysisSession session = new AnalysisSession(configuration)) {
      // what the write-tests generation hands on to the session
      List<Member> methods = List.of(Member.parse("demo.Calc.add:(II)I"));
      session.setReflectedClasses(methods);
      session.setModule(new ModuleLocation("demo", dir));
      session.setTempDirectory(dir);
      InvokeDriver driver = new InvokeDriver(executor, session, context,
          new CompositeListener().addListener(events), methods, new FileBackups(),
          LogAppenders.fromConfiguredAppenders());
      BaseException stop = assertThrows(BaseException.class, () -> driver.invoke(files -> {
        throw new AssertionError("no test to write: " + files);
      }));
      StringBuilder chain = new StringBuilder();
      for (Throwable t = stop; t != null; t = t.getCause()) {
        chain.append(t).append('\n');
      }
      assertTrue(stop.getBaseMessage() instanceof UnexpectedMessage, chain.toString());
      assertTrue(chain.toString().contains("Failed to parse internal rules"), chain.toString());
      assertEquals(List.of("session UnexpectedMessage"), seen);
    } finally {
      executor.shutdownNow();
      System.clearProperty("com.zalviren.assertionSuggestionJar");
    }
  }
}
