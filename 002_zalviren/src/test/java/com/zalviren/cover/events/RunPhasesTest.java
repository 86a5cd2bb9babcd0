package com.zalviren.cover.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.testcase.TestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.cover.combination.CombinationTask;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.cover.phases.EnvironmentChecksTask;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.cover.source.SourceFile;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The phases of a generation run: the environment checks task, and the combination that each
 * batch of written test files starts.
 */
class RunPhasesTest {

  static AnalysisSession session(Path dir) {
    return new AnalysisSession(Configuration.buildConfiguration(dir, Classpath.buildClasspath()));
  }

  /** A written test class as its parsed test case, built with nodes of the unit it goes into. */
  private static TestCaseFactory parsed(String source) {
    return (unit, rewrite) -> {
      CompilationUnit cu =
          new JavaParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
      List<ImportDeclaration> imports = new ArrayList<>();
      for (Object imp : cu.imports()) {
        imports.add((ImportDeclaration) ASTNode.copySubtree(unit.getAST(), (ImportDeclaration) imp));
      }
      PackageDeclaration pkg = (PackageDeclaration) ASTNode.copySubtree(unit.getAST(), cu.getPackage());
      TypeDeclaration type =
          (TypeDeclaration) ASTNode.copySubtree(unit.getAST(), (ASTNode) cu.types().get(0));
      return new TestCase() {
        @Override
        public PackageDeclaration getPackage() {
          return pkg;
        }

        @Override
        public List<ImportDeclaration> getImports() {
          return imports;
        }

        @Override
        public TypeDeclaration getType() {
          return type;
        }
      };
    };
  }

  private static SourceFile written(String className, String method, String testClass) {
    String source = "package com.example;\nimport org.junit.Test;\npublic class " + testClass
        + " {\n  @Test\n  public void test" + method + "() {\n  }\n}\n";
    return new SourceFile(new ClassUnderTest(Member.of(className, method, "()V")),
        "com/example/" + testClass + ".java", () -> parsed(source));
  }

  /** The combination of a batch, as GenerationRunnerFactory makes it for the run. */
  private static CombinationTask combination(
      List<SourceFile> files, CompositeListener listener, AnalysisSession session) {
    return new CombinationTask(
        files.stream().map(SourceFile::toGeneratedTest).collect(Collectors.toList()),
        listener, session.toAnalysis(), session.getCombinerEnvironment());
  }

  @Test
  void aWrittenBatchIsCombinedAndWhatCannotBeReachesTheRunsListener(@TempDir Path dir)
      throws Exception {
    RunEvents events = new RunEvents();
    CompositeListener listener = new CompositeListener().addListener(events);
    try (AnalysisSession session = session(dir)) {
      // the project's CalcTest stands in another package
      session.setCombinerEnvironment(new CombinerEnvironment(
          Map.of("com.example.CalcTest", "package com.other;\npublic class CalcTest {\n}\n")));
      CombinationTask task = combination(
          Stream.of(written("com.example.Calc", "add", "CalcTest"),
              written("com.example.Foo", "bar", "FooTest")).collect(Collectors.toList()),
          listener, session);

      task.run();

      assertEquals(List.of("com.example.Foo"),
          task.getGeneratedTests().stream().map(GeneratedTest::getClassName).collect(Collectors.toList()));
      assertEquals(List.of("error com.example.CalcTest: PackageMismatchException"), events.seen);

      events.seen.clear();
      combination(Collections.emptyList(), listener, session).run();
      assertEquals(List.of("message " + Messages.warnings_no_tests_generated_title), events.seen);
    }
  }

  @Test
  void theEnvironmentChecksStopARunWithNothingToTest(@TempDir Path dir) throws Exception {
    try (AnalysisSession session = session(dir)) {
      BaseException stop =
          assertThrows(BaseException.class, () -> new EnvironmentChecksTask(session, null).run());
      assertInstanceOf(NoMethodsToTestMessage.class, stop.getBaseMessage());
    }
  }

  /** How the run's test writer treats a test file that exists, from the run's settings. */
  @Test
  void mergingIntoExistingTestsIsLeftToThePluginAndOtherwiseFilesAreReplaced(@TempDir Path dir) {
    Configuration configuration = Configuration.buildConfiguration(dir, Classpath.buildClasspath());
    try (AnalysisSession session = new AnalysisSession(configuration)) {
      configuration.withEnabled(Feature.PLUGIN);
      assertEquals(ExistingFileBehavior.REPLACE, session.getExistingFileBehavior());
      configuration.withEnabled(Feature.MERGE_INTO_EXISTING_TESTS);
      assertEquals(ExistingFileBehavior.NOOP, session.getExistingFileBehavior());
      configuration.withoutEnabled(Feature.PLUGIN);
      assertEquals(ExistingFileBehavior.MERGE, session.getExistingFileBehavior());
    }
  }
}
