package com.zalviren.fuzztest.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.Indexer;
import com.zalviren.engine.InstanceCache;
import com.zalviren.fuzztest.generation2.ClassLoadingScenario;
import com.zalviren.serial.ReportCache;
import com.zalviren.tir.Tir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fuzz session over a small class compiled here, its class index made as InstanceCache makes
 * it but with an empty report cache (the pre-built one is hidden). The session loads the class in
 * its worker thread, whose sandbox security manager reads the hidden internal rules: the class
 * counts as failing to load, and the session answers with a skeleton test whose act calls the
 * method.
 */
class FuzzSessionTest {

  @Test
  void sessionStopsAtTheSandboxRulesWithASkeletonTestOfTheMethod(@TempDir Path tmp)
      throws Exception {
    System.setProperty(
        "com.zalviren.springIsolationJar", tmp.resolve("isolation.jar").toUri().toString());
    Path src = Files.createDirectories(tmp.resolve("src"));
    Files.writeString(src.resolve("Counter.java"), "package p; public class Counter {"
        + " private int count; public int add(int step) {"
        + " if (step < 0) throw new IllegalArgumentException(\"negative\"); return count += step; } }");
    Path classes = tmp.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), src.resolve("Counter.java").toString()));
    Configuration config =
        Configuration.buildConfiguration(tmp, Classpath.buildClasspath().withEntries(classes))
            .withPerMethodTimeouts(new Timeouts(
                Duration.ofSeconds(5), Duration.ofSeconds(10), Duration.ofSeconds(20)));

    Indexer.IndexerFactory.setFactory(() -> new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        return new ClasspathIndexImpl(classpath, spec, new ReportCache(), true);
      }
    });
    try (FuzzSession session = FuzzSession.create(config, System.getProperty("java.home"))) {
      assertTrue(session.getIndexReader().methodsOf("p.Counter").toString().contains("add"));
      List<FuzzResult> results = session.fuzz(
          Collections.singletonList(MethodSignature.of("p.Counter", "add", "(I)I")));

      assertEquals(1, results.size());
      ClassLoadingScenario scenario = assertInstanceOf(ClassLoadingScenario.class, results.get(0));
      BaseException stop = assertThrows(BaseException.class, scenario::createTargets);
      assertTrue(stop.getMessage().contains("UserCodeSecurityManager"), stop.getMessage());
      Tir skeleton = scenario.createErrorTargets().getTargets().get(0).tir;
      assertEquals("public int p.Counter.add(int)",
          skeleton.getActStep().getMethod().getExecutable().toString());
    } finally {
      Indexer.IndexerFactory.setFactory(InstanceCache::new);
    }
  }
}
