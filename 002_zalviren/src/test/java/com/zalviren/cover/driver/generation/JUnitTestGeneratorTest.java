package com.zalviren.cover.driver.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.commons.util.Streams;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A TIR test of a class under analysis turned into its test class, as the driver does it. */
public class JUnitTestGeneratorTest {
  private static final String COUNTER = Counter.class.getName();

  /** "a = 5; c = new Counter(a); r = c.add(2); assertEquals(7, r)" as TIR JSON. */
  public static TestCase addFiveAndTwo() throws Exception {
    String json = "{\"tir\": {\"steps\": ["
        + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 5},"
        + "{\"id\": \"c\", \"kind\": \"constructor\", \"class\": \"" + COUNTER + "\","
        + " \"descriptor\": \"(I)V\", \"typeArguments\": [], \"arguments\": [\"a\"]},"
        + "{\"id\": \"b\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 2},"
        + "{\"id\": \"r\", \"kind\": \"instanceMethod\", \"this\": \"c\", \"class\": \"" + COUNTER
        + "\", \"name\": \"add\", \"descriptor\": \"(I)I\", \"typeArguments\": [],"
        + " \"arguments\": [\"b\"]},"
        + "{\"id\": \"e\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 7},"
        + "{\"id\": \"d\", \"kind\": \"assertEquals\", \"expected\": \"e\", \"actual\": \"r\","
        + " \"message\": \"add\", \"negate\": false}], \"act\": [\"r\"]}}";
    return TestCase.fromJson((JSONObject) new JSONParser().parse(json),
        new TirJsonParser(new ClassLoaderProvider(JUnitTestGeneratorTest.class.getClassLoader())));
  }

  @Test
  void writesTheTestClassOfTheClassUnderTest(@TempDir Path javaSource) throws Exception {
    ClassUnderTest cut = new ClassUnderTest(Member.of(COUNTER, "add", "(I)I"));
    TestCode[] written = new TestCode[1];
    Path[] writtenTo = new Path[1];
    // Method and class name schemes; immediate values not inlined, imports on, strict off.
    Streams codeOptions = new Streams("test${INNER_CLASS_NAME}${METHOD_NAME}", "${CLASS_NAME}Test",
        true, false, true, true, true, true, false, false, true, false);

    Path testFile = new JUnitTestGenerator(
            (paths, sandbox, backups, classUnderTest, listener, testUnit, testCode, testName) -> {
              written[0] = testCode;
              writtenTo[0] = testUnit;
            }, null)
        .generate(addFiveAndTwo(), Set.of(),
            codeOptions,
            new SandboxHolder(() -> new TestSandbox(getClass().getClassLoader(), null)),
            javaSource, null, cut, JUnitVersion.JUnitJupiter5, MockitoVersion.DEFAULT,
            new CombinerEnvironment(Map.of()), null, null, null, List.of("unchecked"));

    assertEquals(javaSource.resolve(COUNTER.replace('.', '/') + "Test.java"), testFile);
    assertEquals(testFile, writtenTo[0]);
    assertEquals(cut.getMethods(), written[0].getMembers());
    // The code is the patch that makes the test file from an empty document.
    String source = String.join("\n", written[0].createPatch("")
        .applyTo(Arrays.asList(StringHelper.splitLines(""))));
    assertTrue(source.startsWith("package com.zalviren.cover.driver.generation;\n\n"
        + "import static org.junit.jupiter.api.Assertions.assertEquals;\n"
        + "import org.junit.jupiter.api.Test;\n\nclass CounterTest {\n"), source);
    assertTrue(source.contains("  @Test\n  @SuppressWarnings(\"unchecked\")\n"
        + "  void testAdd() {\n"), source);
    assertTrue(source.contains("    int start = 5;\n    Counter counter = new Counter(start);\n"),
        source);
    assertTrue(source.contains("    int expectedAddResult = 7;\n"
        + "    assertEquals(expectedAddResult, actualAddResult);\n"), source);
  }

  /**
   * A failed run is retried with Spring only where Spring is there; a test file that already uses
   * Spring is written straight away through the second sandbox, without the plain attempt.
   */
  @Test
  void retriesWithSpringOnlyWhereSpringIsUsable(@TempDir Path javaSource) throws Exception {
    Streams codeOptions = new Streams("test${INNER_CLASS_NAME}${METHOD_NAME}", "${CLASS_NAME}Test",
        true, true, true, true, true, true, false, false, true, true);
    ClassUnderTest cut = new ClassUnderTest(Member.of(COUNTER, "add", "(I)I"));
    List<TestSandbox> sandboxes = new ArrayList<>();
    SandboxHolder holder =
        new SandboxHolder(() -> new TestSandbox(getClass().getClassLoader(), null));
    BaseException failedRun = new BaseException(new TestExecutionMessage("class CounterTest", null));
    TestCase testCase = addFiveAndTwo();

    BaseException thrown = assertThrows(BaseException.class, () -> new JUnitTestGenerator(
            (paths, sandbox, backups, classUnderTest, listener, testUnit, testCode, testName) -> {
              sandboxes.add(sandbox);
              throw failedRun;
            }, null)
        .generate(testCase, Set.of(), codeOptions, holder, javaSource, null, cut,
            JUnitVersion.JUnit4point7to12, MockitoVersion.DEFAULT,
            new CombinerEnvironment(Map.of()), null, null, null, List.of()));

    assertSame(failedRun, thrown);
    assertEquals(List.of(holder.getSandbox()), sandboxes);
    assertTrue(testCase.tir.getClassAnnotations().isEmpty());

    Path testFile = javaSource.resolve(COUNTER.replace('.', '/') + "Test.java");
    Files.createDirectories(testFile.getParent());
    Files.write(testFile, "import org.springframework.test.context.ContextConfiguration;\n"
        .getBytes(StandardCharsets.UTF_8));
    sandboxes.clear();
    SandboxHolder springHolder =
        new SandboxHolder(() -> new TestSandbox(getClass().getClassLoader(), null));

    new JUnitTestGenerator(
            (paths, sandbox, backups, classUnderTest, listener, testUnit, testCode, testName) ->
                sandboxes.add(sandbox), null)
        .generate(testCase, Set.of(), codeOptions, springHolder, javaSource, null, cut,
            JUnitVersion.JUnit4point7to12, MockitoVersion.DEFAULT,
            new CombinerEnvironment(Map.of()), null, null, null, List.of());

    assertEquals(List.of(springHolder.getSecondSandbox()), sandboxes);
  }
}
