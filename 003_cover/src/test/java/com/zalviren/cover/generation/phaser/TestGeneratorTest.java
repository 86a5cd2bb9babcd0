package com.zalviren.cover.generation.phaser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.Calc;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.api.ErrorReporter;
import com.zalviren.cover.combination.CombinationTask;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.results.TestClassResult;
import com.zalviren.intellij.plugin.preferences.GenerationOutcome;
import com.zalviren.naming.MethodKey;
import com.zalviren.phaser.PhaserStatus;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.testframework.TestFramework;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TestGeneratorTest {

  /** Records what the generator and the combination report. */
  static final class Reports implements ErrorReporter {
    final List<String> errors = new ArrayList<>();
    final List<TestClassResult> results = new ArrayList<>();

    @Override
    public void reportWarning(String title, String content) {
      errors.add(title);
    }

    final List<String> messages = new ArrayList<>();

    @Override
    public void reportError(String title, String message) {
      errors.add(title);
      messages.add(message);
    }

    @Override
    public void reportResult(TestClassResult result) {
      results.add(result);
    }
  }

  private static final String ABS = "com.example.Calc:abs(I)I";

  /** A TIR test of Calc.abs(-3) that asserts 3, as the engine hands it over. */
  private static TestObject absTest(String calcClass) {
    return new TestObject("{\"tir\": {\"steps\": ["
        + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": -3},"
        + "{\"id\": \"b\", \"kind\": \"staticMethod\", \"class\": \"" + calcClass + "\","
        + " \"name\": \"abs\", \"descriptor\": \"(I)I\", \"typeArguments\": [],"
        + " \"arguments\": [\"a\"]},"
        + "{\"id\": \"c\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 3},"
        + "{\"id\": \"d\", \"kind\": \"assertEquals\", \"expected\": \"c\", \"actual\": \"b\","
        + " \"message\": \"abs\", \"negate\": false}],"
        + " \"act\": [\"b\"]}}");
  }

  private static List<String> classPath() throws Exception {
    return List.of(
        Paths.get(Calc.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
  }

  private static Analysis junit5() {
    Analysis config = new Analysis(List.of(), false);
    config.generateExpectedExceptions = true;
    config.testFramework = Settings.JUnitJupiter5;
    config.testFrameworkConfig = TestFramework.create(Settings.JUnitJupiter5, null);
    return config;
  }

  @Test
  void tirTestOfAMethodBecomesItsJavaTestClass() throws Exception {
    Reports reports = new Reports();
    Analysis config = junit5();
    TestGenerator generator = new TestGenerator(classPath(), reports, config);

    generator.resetForMethod(ABS);
    generator.generateTest(absTest("com.example.Calc"));
    new CombinationTask(generator.generatedTests, reports, config, new CombinerEnvironment(Map.of()))
        .run();

    assertEquals(List.of(), reports.errors);
    TestClassResult result = reports.results.get(0);
    assertEquals("com.example.CalcTest", result.getTestClassName());
    assertEquals("com.example.Calc.abs(I)I", result.getMethodName());
    assertEquals(
        "package com.example;\n"
            + "\n"
            + "import static org.junit.jupiter.api.Assertions.assertEquals;\n"
            + "import org.junit.jupiter.api.Test;\n"
            + "\n"
            + "class CalcTest {\n"
            + "  /**\n"
            + "  * Method under test: {@link Calc#abs(int)}\n"
            + "  */\n"
            + "  @Test\n"
            + "  void testAbs() {\n"
            + "    // Arrange\n"
            + "    int value = -3;\n"
            + "\n"
            + "    // Act\n"
            + "    int actualAbsResult = Calc.abs(value);\n"
            + "\n"
            + "    // Assert\n"
            + "    assertEquals(3, actualAbsResult);\n"
            + "  }\n"
            + "}\n",
        result.getSource());
  }

  @Test
  void failedConversionIsReportedAndNothingAdded() throws Exception {
    Reports reports = new Reports();
    TestGenerator generator = new TestGenerator(classPath(), reports, junit5());

    generator.resetForMethod(ABS);
    // a class that is not on the class path
    generator.generateTest(absTest("com.example.Missing"));

    assertEquals(List.of(Messages.warnings_backend_error_title), reports.errors);
    assertEquals(List.of(), generator.generatedTests);
    // the next result for the method is still taken
    generator.generateTest(absTest("com.example.Calc"));
    assertEquals(1, generator.generatedTests.size());
    // a new method starts with no tests
    generator.resetForMethod("com.example.Calc:<init>()V");
    assertEquals(List.of(), generator.generatedTests);
  }

  @Test
  void onlyAnErrorOutcomeIsReportedUnderTheMethodsClass() throws Exception {
    Reports reports = new Reports();
    TestGenerator generator = new TestGenerator(classPath(), reports, junit5());
    GenerationOutcome.Failure failure = new GenerationOutcome.Failure("no test", "timed out");

    generator.resetForMethod(ABS);
    generator.reportEssentialTestError(new GenerationOutcome(PhaserStatus.SUCCESS, null));
    generator.reportEssentialTestError(new GenerationOutcome(PhaserStatus.ERROR, failure));
    generator.resetForMethod("com.example.Calc:<init>()V");
    generator.reportEssentialTestError(new GenerationOutcome(PhaserStatus.ERROR, failure));

    assertEquals(
        List.of(
            "Cannot generate an essential test for Calc",
            "Cannot generate an essential test for <init>"),
        reports.errors);
    assertEquals("Cannot generate an essential test: no test (timed out)", reports.messages.get(0));
  }

  @Test
  void factoryMatchesTheWholeSignatureAndUniquifier() {
    TestGeneratorFactory factory = new TestGeneratorFactory("com\\.example\\.Calc\\.abs:\\(I\\)I:.*");
    MethodKey abs = MethodKey.parse("com.example.Calc.abs:(I)I");

    assertTrue(factory.matches(abs, "1"));
    // a missing uniquifier leaves an empty suffix
    assertTrue(factory.matches(abs, null));
    // a prefix of the key is not enough
    assertFalse(new TestGeneratorFactory("com\\.example\\.Calc").matches(abs, "1"));
    assertFalse(factory.matches(MethodKey.parse("com.example.Calc.abs:(J)J"), "1"));
    // a missing signature is an empty one
    assertTrue(new TestGeneratorFactory(":").matches(null, null));
  }
}
