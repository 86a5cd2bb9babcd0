package com.zalviren.cover.analysis.dummy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.engine.Indexer;
import com.zalviren.engine.InstanceCache;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.TargetGroup;
import com.zalviren.serial.ReportCache;
import com.zalviren.stubs.completions.CompletionsServer;
import com.zalviren.translator.CompilationUnitWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote AI analyzer over a small project, its class index handed in as FuzzSessionTest does
 * (the pre-built one is hidden). Its analyze step first configures the sandbox policy, which reads
 * the hidden rules, then fuzzes; the test starts behind it, handing the analyzer's results iterator
 * the fuzz results, of which it reads the targets: one request per target to the completions
 * stand-in.
 */
class RemoteAiAnalyzerTest {

  @Test
  void aTestIsBuiltFromTheServiceAnswerAndAnUnreachableServiceGivesAnErrorResult(@TempDir Path project)
      throws Exception {
    // the session's class loader names the isolation jar; nothing here loads from it
    System.setProperty(
        "com.zalviren.springIsolationJar", project.resolve("isolation.jar").toUri().toString());
    Path source = project.resolve("src/main/java/demo/Greeter.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package demo;\n\npublic class Greeter {\n  public String greet(String name) {\n"
        + "    return \"Hello \" + name;\n  }\n}\n");
    Path classes = Files.createDirectories(project.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        source.toString()));
    Configuration configuration =
        Configuration.buildConfiguration(project, Classpath.buildClasspath().withEntries(classes));
    MethodGroup target = new MethodGroup(
        MethodSignature.parse("demo.Greeter.greet:(Ljava/lang/String;)Ljava/lang/String;"));
    FuzzResult fuzzed = new FuzzResult(target) {
      @Override
      public TargetGroup createTargets() {
        throw new UnsupportedOperationException();
      }

      @Override
      public TargetGroup createErrorTargets() {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getKind() {
        return "fuzzed";
      }
    };

    AtomicBoolean indexClosed = new AtomicBoolean();
    Indexer.IndexerFactory.setFactory(() -> new InstanceCache() {
      @Override
      protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
        return new ClasspathIndexImpl(classpath, spec, new ReportCache(), true);
      }

      @Override
      public void close() {
        indexClosed.set(true);
        super.close();
      }
    });
    CompletionsServer server = CompletionsServer.start(0);
    System.setProperty("cover.remote_ai.endpoint", server.getEndpoint());
    try (RemoteAiAnalyzer analyzer = new RemoteAiAnalyzer(configuration)) {
      ResultSpliterator results = analyzer.new RemoteAiIterator(List.of(fuzzed, fuzzed).iterator());
      List<AnalysisResult> got = new ArrayList<>();
      assertTrue(results.tryAdvance(got::add));
      server.stop();
      assertTrue(results.tryAdvance(got::add));
      assertFalse(results.tryAdvance(got::add));

      // the stand-in's completion made into the test case of the method
      AnalysisResult.SuccessResult success = assertInstanceOf(AnalysisResult.SuccessResult.class, got.get(0));
      CompilationUnitWrapper unit = new CompilationUnitWrapper(success.getResults().get(0).getTir());
      assertEquals("demo", unit.getPackage().getName().getFullyQualifiedName());
      assertEquals(List.of("testGreet"), List.of(unit.getType().getMethods()).stream()
          .map(m -> m.getName().getIdentifier()).toList());
      // with the service gone, the client's error becomes the target's error result
      AnalysisResult.ErrorResult error = assertInstanceOf(AnalysisResult.ErrorResult.class, got.get(1));
      assertEquals(target, error.getMethod());
      assertTrue(error.getMessage().getMessage().contains("Connection refused"), error.getMessage().getMessage());
    } finally {
      server.stop();
      System.clearProperty("cover.remote_ai.endpoint");
      System.clearProperty("com.zalviren.springIsolationJar");
      Indexer.IndexerFactory.setFactory(InstanceCache::new);
    }
    // closing the analyzer closes the session it made, and with it the session's index
    assertTrue(indexClosed.get());
  }
}
