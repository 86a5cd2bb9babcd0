package com.zalviren.cover.service.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.ServiceLauncher;
import com.zalviren.cover.service.ServiceLauncherTest;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analyzer service as the plug-in starts it: a child process launched from {@link
 * AnalyzerServiceDefinition} (the service's own Main), reached over mutual TLS and asked, through
 * the plug-in's analysis engine (ServiceAnalyzer), for tests of a small project's class.
 */
@Timeout(180)
public class AnalyzerServiceProcessTest {

  /** A jar whose manifest starts the service's Main on this JVM's class path. */
  public static Path serviceJar(Path dir) throws Exception {
    return ServiceLauncherTest.serviceJar(dir, Main.class.getName());
  }

  /** A small project, demo.Calc with add(int, int), compiled; gives its classes folder. */
  public static Path calcProject(Path dir) throws Exception {
    Path source = dir.resolve("src/main/java/demo/Calc.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package demo;\npublic class Calc {\n"
        + "  public int add(int a, int b) {\n    return a + b;\n  }\n}\n");
    Path classes = Files.createDirectories(dir.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", classes.toString(), source.toString()));
    return classes;
  }

  @Test
  void theServiceAnswersARequestForAProjectsClassWithTheSandboxRulesError(@TempDir Path dir)
      throws Exception {
    Path classes = calcProject(dir);
    Configuration configuration =
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(classes.toString()))
            .withPerMethodTimeouts(
                new Timeouts(Duration.ofSeconds(10), Duration.ofSeconds(30), Duration.ofMinutes(1)));
    Member add = Member.parse("demo.Calc.add:(II)I");

    AnalyzerServiceDefinition definition = new AnalyzerServiceDefinition(dir);
    definition.setJarPath(serviceJar(dir).toString())
        .setJavaExecutable(Paths.get(System.getProperty("java.home"), "bin", "java"))
        .setTimeout(Duration.ofSeconds(60))
        .setLifespan(Duration.ofMinutes(2))
        .setJvmArguments(Arrays.asList("--add-exports", "java.base/sun.security.util=ALL-UNNAMED"));
    ServiceLauncher<AnalyzerService> launcher = ServiceLauncher.create(definition);
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
      AnalyzerService service = launcher.acquireClient(new TestabilityLookup() {
        @Override
        public Optional<TestabilityMessage> findTestabilityMessage(Member method) {
          return Optional.empty();
        }

        @Override
        public Set<Member> findMethods(String className) {
          return Set.of(add);
        }
      });
      assertTrue(service.isReady());
      // The plug-in's engine configures the service for the project's class path; the service
      // builds its analysis engine behind the sandbox, whose default policy is the product's
      // encrypted rules (not shipped, not decoded): the request ends with the code's own error.
      AnalyzerServiceException stop = assertThrows(AnalyzerServiceException.class, () ->
          AnalysisEngine.create(configuration, dir.toUri().toString())
              .withAnalyzer(service, () -> loader)
              .build());
      StringBuilder chain = new StringBuilder();
      for (Throwable t = stop; t != null; t = t.getCause()) {
        chain.append(t).append('\n');
      }
      assertTrue(chain.toString().contains("Failed to parse internal rules"), chain.toString());
      // the service is still there and answers
      assertTrue(service.isReady());
    } finally {
      launcher.close();
    }
  }
}
