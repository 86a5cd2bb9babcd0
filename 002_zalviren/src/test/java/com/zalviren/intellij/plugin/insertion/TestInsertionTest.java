package com.zalviren.intellij.plugin.insertion;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.zalviren.combiner.code.TestCode;
import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.driver.generation.Counter;
import com.zalviren.cover.driver.generation.JUnitTestGenerator;
import com.zalviren.cover.driver.generation.JUnitTestGeneratorTest;
import com.zalviren.cover.driver.service.DefaultTestWriter;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.cover.output.ExistingFileTestWriter;
import com.zalviren.cover.testrun.CompilingTestRunner;
import com.zalviren.cover.testrun.CompilingTestRunnerTest;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.zalviren.intellij.plugin.writetests.WriteTestsGeneration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A generated test reaches the project as the write-tests run inserts it: the test file of the
 * analysed class is found (or made) under the module's test root by TestFileLocator, and the
 * combined test class is patched into its document by PatchApplier, which saves it. (The listener
 * that joins them, NestedGenerationListener, reports through the exception formatter, whose
 * encrypted templates this build does not ship.)
 */
class TestInsertionTest {

  private static final Member ADD = Member.of("demo.Calc", "add", "(II)I");
  private static final String OLD = "package demo;\n\nclass CalcTest {\n"
      + "  @Test\n  void testOld() {\n    assertEquals(1, 1);\n  }\n}\n";
  private static final String COUNTER_TEST =
      "project/src/test/java/com/zalviren/cover/driver/generation/CounterTest.java";

  @TempDir Path dir;
  private PluginHost host;
  private String userHome;

  /** Opens the project folder as it is on disk now. */
  private void openProject() throws Exception {
    Path source = dir.resolve("project/src/main/java/demo/Calc.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package demo;\npublic class Calc {\n"
        + "  public int add(int a, int b) {\n    return a + b;\n  }\n}\n");
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir.resolve("project"), Collections.emptyList());
  }

  @AfterEach
  void exit() {
    if (host != null) {
      host.exit();
    }
    System.setProperty("user.home", userHome);
  }

  /** The result the run's test writer hands on: the test class's name and its combined source. */
  private AnalyzerResult result(String testClass) {
    return new AnalyzerResult("demo.CalcTest", new ClassUnderTest(ADD),
        ProjectModuleLocator.toReference(host.getProject(), host.getProject().getModule()),
        new TestCode(testClass, List.of(ADD)), Optional.empty(), true);
  }

  /** Finds the test file as NestedGenerationListener does and patches the combined class in. */
  private PsiFile insert(AnalyzerResult result) throws Exception {
    TestFileLocator locator = new TestFileLocator(result, host.getProject());
    assertTrue(locator.targetFile.isPresent());
    PsiFile file = locator.targetFile.get();
    Document document = PsiDocumentManager.getInstance(host.getProject()).getDocument(file);
    PatchApplier applier = new PatchApplier(host.getProject());
    Exception[] failure = new Exception[1];
    new ProjectRunner(host.getProject()).runWriteInCommand(() -> {
      try {
        applier.applyPatch(result.getCombinerStats().createPatch(document.getText()), document);
      } catch (PatchApplyException e) {
        failure[0] = e;
      }
    });
    host.settle();
    if (failure[0] != null) {
      throw failure[0];
    }
    return file;
  }

  /**
   * Behind the run's hidden stops (the sandbox's rules, the templates the insertion's reports use):
   * writes a test as the run's driver does under the plug-in's settings (merge left to the
   * plug-in, NOOP) for the test sources' Counter, whose test file holds one test with the given
   * body. The session and its sandboxes are set up as WriteTestsGeneration does, and the test is
   * verified as writeTest does it. Returns the results that reached the run's listener, each
   * inserted as NestedGenerationListener does.
   */
  private List<AnalyzerResult> writeTestBeside(String ownTestBody) throws Exception {
    Path testFile = dir.resolve(COUNTER_TEST);
    Files.createDirectories(testFile.getParent());
    Files.writeString(testFile, "package com.zalviren.cover.driver.generation;\n\n"
        + "import org.junit.jupiter.api.Test;\n\nclass CounterTest {\n  @Test\n  void testOld() {\n"
        + ownTestBody + "  }\n}\n");
    openProject();
    // the project's class path: its classes (Counter) and JUnit
    Configuration configuration = Configuration.buildConfiguration(dir.resolve("project"),
            Classpath.buildClasspath().withEntries(
                Paths.get(Counter.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                Paths.get(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())))
            .withComplianceLevel(ComplianceLevel.JDK11)
            .withEnabled(Feature.MERGE_INTO_EXISTING_TESTS, Feature.PLUGIN)
            .withTestOutputDirectory(dir.resolve("project/src/test/java"))
            .withClassScheme("${CLASS_NAME}Test").withMethodScheme("test${METHOD_NAME}");
    List<AnalyzerResult> results = new ArrayList<>();
    CompositeListener listener = new CompositeListener().addListener(new TestGenerationListener() {
      @Override
      public void onAnalysisResult(AnalyzerResult result) {
        results.add(result);
        assertDoesNotThrow(() -> insert(result));
      }
    });
    ClassUnderTest counter = new ClassUnderTest(Member.of(Counter.class.getName(), "add", "(I)I"));
    // the isolation jar the build makes, which the sandbox's JUnit runner loads
    CompilingTestRunnerTest.isolationJar();
    // as the driver's writeTest hands the test on, the session set up as WriteTestsGeneration does
    try (AnalysisSession session = new AnalysisSession(configuration);
        SandboxHolder sandboxes = WriteTestsGeneration.sandboxes(session)) {
      new JUnitTestGenerator(new DefaultTestWriter(
              new ExistingFileTestWriter(session.getExistingFileBehavior()),
              new CompilingTestRunner(session.getCacheDirectory(), session.getClasspath(),
                  session.getComplianceLevel()),
              ProjectModuleLocator.toReference(host.getProject(), host.getProject().getModule())),
          listener)
          .generate(JUnitTestGeneratorTest.addFiveAndTwo(), new HashSet<>(),
              session.createCodeOptions(), sandboxes, session.getTestOutputDirectory(),
              new FileBackups(), counter, session.getTestFramework(), session.getMockingFramework(),
              session.getCombinerEnvironment(), session.getCacheDirectory(), listener,
              session.getTestFilter(), List.of());
      // the file was verified: compiled (under a fresh name) into the cache directory, and run
      try (Stream<Path> compiled = Files.walk(session.getCacheDirectory())) {
        assertTrue(compiled.anyMatch(
            f -> f.getFileName().toString().matches("CounterTest.*\\.class")));
      }
    }
    return results;
  }

  /**
   * The test reaches the run's listener as the combined test class, made from the test file as it
   * is, is inserted beside the file's own test, and the file passes in the run's sandbox.
   */
  @Test
  void aTestTheDriverHandsOnIsInsertedBesideTheTestsOfItsFileAndPasses() throws Exception {
    List<AnalyzerResult> results = writeTestBeside("");

    assertEquals(1, results.size());
    assertEquals("com.zalviren.cover.driver.generation.CounterTest", results.get(0).getSourceText());
    String inserted = Files.readString(dir.resolve(COUNTER_TEST));
    assertTrue(inserted.contains("  void testOld() {\n  }\n"), inserted);
    assertTrue(inserted.contains("  void testAdd() {\n"), inserted);
  }

  /** A file that fails in the run's sandbox is reported as the run's failure and put back. */
  @Test
  void aTestFileThatFailsIsReportedAndPutBack() throws Exception {
    String own = "    throw new IllegalStateException(\"own\");\n";

    BaseException failed = assertThrows(BaseException.class, () -> writeTestBeside(own));

    TestExecutionMessage message =
        assertInstanceOf(TestExecutionMessage.class, failed.getBaseMessage());
    assertEquals("own", message.getCause().getMessage());
    assertFalse(Files.readString(dir.resolve(COUNTER_TEST)).contains("testAdd"));
  }

  @Test
  void generatedTestIsPatchedIntoTheExistingTestFile() throws Exception {
    Path testFile = dir.resolve("project/src/test/java/demo/CalcTest.java");
    Files.createDirectories(testFile.getParent());
    Files.writeString(testFile, OLD);
    openProject();
    String combined = "package demo;\n\nclass CalcTest {\n"
        + "  @Test\n  void testOld() {\n    assertEquals(1, 1);\n  }\n\n"
        + "  @Test\n  void testAdd() {\n    assertEquals(3, new Calc().add(1, 2));\n  }\n}\n";

    insert(result(combined));

    assertEquals(combined, Files.readString(testFile));
  }

  /** The changes are applied from the last to the first, so none shifts the lines of another. */
  @Test
  void changesAtTheTopAndTheBottomOfTheFileAreBothApplied() throws Exception {
    Path testFile = dir.resolve("project/src/test/java/demo/CalcTest.java");
    Files.createDirectories(testFile.getParent());
    Files.writeString(testFile, OLD);
    openProject();
    String combined = "package demo;\n\nimport static org.junit.Assert.assertEquals;\n"
        + "import org.junit.Test;\n\nclass CalcTest {\n"
        + "  @Test\n  void testOld() {\n    assertEquals(1, 1);\n  }\n\n"
        + "  @Test\n  void testAdd() {\n    assertEquals(3, new Calc().add(1, 2));\n  }\n}\n";

    insert(result(combined));

    assertEquals(combined, Files.readString(testFile));
  }

  @Test
  void withoutATestFileOneIsMadeInThePackageDirectoryOfTheTestRoot() throws Exception {
    openProject();
    String generated = "package demo;\n\nclass CalcTest {\n"
        + "  @Test\n  void testAdd() {\n    assertEquals(3, new Calc().add(1, 2));\n  }\n}\n";

    insert(result(generated));

    Path testFile = dir.resolve("project/src/test/java/demo/CalcTest.java");
    String written = Files.readString(testFile);
    assertTrue(written.startsWith(generated), written);
  }

  /** The duplicate checks InsertTestReporter runs before it patches a test in. */
  @Test
  void aTestAlreadyInTheFileIsFoundByBodyOrBySharedAssertion() throws Exception {
    Path testFile = dir.resolve("project/src/test/java/demo/CalcTest.java");
    Files.createDirectories(testFile.getParent());
    Files.writeString(testFile, "package demo;\n\nclass CalcTest {\n"
        + "  @Test\n  void testOld() {\n    int sum = new Calc().add(1, 2);\n    assertEquals(3, sum);\n  }\n"
        + "  @Test\n  void testChecks() {\n    assertEquals(2, new Calc().add(1, 1));\n"
        + "    assertEquals(0, new Calc().add(0, 0));\n  }\n}\n");
    openProject();
    PsiFile file = new TestFileLocator(result(OLD), host.getProject()).targetFile.get();
    TestMethodFinder finder = new TestMethodFinder(new ProjectRunner(host.getProject()));

    TestCode sameBody = new TestCode("package demo;\nclass CalcTest {\n  @Test\n  void testAdd() {\n"
        + "    int sum = new Calc().add(1, 2);\n    assertEquals(3, sum);\n  }\n}\n", List.of(ADD));
    assertEquals("testOld", finder.findDuplicateByBody(file, sameBody).get().getName());
    assertFalse(finder.findDuplicateByStatements(file, sameBody).isPresent());

    TestCode sharedAssertion = new TestCode("package demo;\nclass CalcTest {\n  @Test\n  void testAdd() {\n"
        + "    assertEquals(0, new Calc().add(0, 0));\n  }\n}\n", List.of(ADD));
    assertFalse(finder.findDuplicateByBody(file, sharedAssertion).isPresent());
    assertEquals("testChecks", finder.findDuplicateByStatements(file, sharedAssertion).get().getName());

    TestCode newTest = new TestCode("package demo;\nclass CalcTest {\n  @Test\n  void testAdd() {\n"
        + "    assertTrue(new Calc().add(2, 3) > 4);\n  }\n}\n", List.of(ADD));
    assertFalse(finder.findDuplicateByBody(file, newTest).isPresent());
    assertFalse(finder.findDuplicateByStatements(file, newTest).isPresent());

    // The combiner's code is the whole class: the file's own tests in it are no duplicates.
    TestCode combined = new TestCode(Files.readString(testFile).replace("}\n}\n",
        "}\n  @Test\n  void testAdd() {\n    assertTrue(new Calc().add(2, 3) > 4);\n  }\n}\n"), List.of(ADD));
    assertFalse(finder.findDuplicateByBody(file, combined).isPresent());
    assertFalse(finder.findDuplicateByStatements(file, combined).isPresent());
  }
}
