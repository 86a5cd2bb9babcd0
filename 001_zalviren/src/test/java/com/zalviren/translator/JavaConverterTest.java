package com.zalviren.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.combiner.collector.JdtCollector;
import com.zalviren.combiner.combination.CombinerFactory;
import com.zalviren.combiner.combination.TestCaseCombiner;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.combiner.order.LexicographicParser;
import com.zalviren.combiner.result.GeneratedResult;
import com.zalviren.combiner.result.ResultGenerator;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.message.environment.DummyTestTimeoutMessage;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirJsonParser;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** A TIR test case translated to the Java source of its test class. */
class JavaConverterTest {
  private static final String COUNTER = "com.zalviren.translator.Counter";

  /** The steps "a = 5; c = new Counter(a)" followed by the given steps, as TIR JSON. */
  private static TestCase tir(String steps, String act) throws Exception {
    String json = "{\"tir\": {\"steps\": ["
        + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 5},"
        + "{\"id\": \"c\", \"kind\": \"constructor\", \"class\": \"" + COUNTER + "\","
        + " \"descriptor\": \"(I)V\", \"typeArguments\": [], \"arguments\": [\"a\"]},"
        + steps + "], \"act\": [" + act + "]}}";
    return TestCase.fromJson((JSONObject) new JSONParser().parse(json),
        new TirJsonParser(new ClassLoaderProvider(JavaConverterTest.class.getClassLoader())));
  }

  private static String call(String id, String method, String descriptor, String argument) {
    return "{\"id\": \"" + id + "\", \"kind\": \"instanceMethod\", \"this\": \"c\", \"class\": \""
        + COUNTER + "\", \"name\": \"" + method + "\", \"descriptor\": \"" + descriptor
        + "\", \"typeArguments\": [], \"arguments\": [" + argument + "]}";
  }

  private static String immediate(String id, int value) {
    return "{\"id\": \"" + id + "\", \"kind\": \"immediate\", \"type\": \"int\","
        + " \"typeArguments\": [], \"value\": " + value + "}";
  }

  /** Translates the test case with the given options, as TestClassGenerator combines it. */
  private static String translate(TestCase testCase, TestClassGenerator.TestOptions options) {
    TestCaseCombiner combiner =
        new CombinerFactory(new LexicographicParser<>()).createCombiner("");
    combiner.combine(converter(testCase, options)::convert, COUNTER + "Test");
    return combiner.getSource();
  }

  private static JavaConverter converter(
      TestCase testCase, TestClassGenerator.TestOptions options) {
    TestNames names = TestNames.create(testCase,
        NameTemplate.parse(options.testNameTemplate, NameTemplate.TemplateType.ClassName),
        NameTemplate.parse(options.methodNameTemplate, NameTemplate.TemplateType.MethodName));
    JavaConverter converter = new JavaConverter(testCase, names, options,
        new MethodGroup(MethodSignature.allOf(Counter.class).stream()
            .filter(method -> method.className.equals(COUNTER))
            .collect(Collectors.toList())));
    return converter;
  }

  private static final String ADD_FIVE_AND_TWO = immediate("b", 2) + ","
      + call("r", "add", "(I)I", "\"b\"") + "," + immediate("e", 7)
      + ",{\"id\": \"d\", \"kind\": \"assertEquals\", \"expected\": \"e\","
      + " \"actual\": \"r\", \"message\": \"add\", \"negate\": false}";

  @Test
  void translatesTirTestCaseIntoTestClass() throws Exception {
    TestCase testCase = tir(ADD_FIVE_AND_TWO, "\"r\"");

    assertEquals("package com.zalviren.translator;\n"
        + "\n"
        + "import static org.junit.Assert.assertEquals;\n"
        + "import org.junit.Test;\n"
        + "\n"
        + "public class CounterTest {\n"
        + "  /**\n"
        + "  * Methods under test:\n"
        + "  * \n"
        + "  * <ul>\n"
        + "  *   <li>{@link Counter#add(int)}\n"
        + "  *   <li>{@link Counter#Counter(int)}\n"
        + "  * </ul>\n"
        + "  */\n"
        + "  @Test\n"
        + "  public void testAdd() {\n"
        + "    // Arrange\n"
        + "    Counter counter = new Counter(5);\n"
        + "    int amount = 2;\n"
        + "\n"
        + "    // Act\n"
        + "    int actualAddResult = counter.add(amount);\n"
        + "\n"
        + "    // Assert\n"
        + "    assertEquals(7, actualAddResult);\n"
        + "  }\n"
        + "}\n",
        TestClassGenerator.generate(Settings.JUnit4point7to12, testCase));
  }

  /** Collected into its test class as a generation run does, the test keeps its comments. */
  @Test
  void collectorKeepsTheCommentsOfTheTest() throws Exception {
    TestClassGenerator.TestOptions options = new TestClassGenerator.TestOptions();

    GeneratedResult result =
        new ResultGenerator(new JdtCollector(new CombinerEnvironment(Map.of())))
            .combine(COUNTER + ".add", converter(tir(ADD_FIVE_AND_TWO, "\"r\""), options)::convert);

    assertEquals(translate(tir(ADD_FIVE_AND_TWO, "\"r\""), options), result.getSource());
  }

  /** Only the last act step is expected to throw, whether it is a method or a constructor. */
  @Test
  void expectedExceptionWrapsTheLastActStepOnly() throws Exception {
    TestClassGenerator.TestOptions options = new TestClassGenerator.TestOptions();
    options.junitVersion = Settings.JUnitJupiter5;
    String throwing = immediate("b", 9) + "," + call("r", "take", "(I)I", "\"b\"")
        + ",{\"id\": \"t\", \"kind\": \"assertException\","
        + " \"type\": \"java.lang.IllegalArgumentException\", \"cause\": \"r\"}";

    String constructorActToo = translate(tir(throwing, "\"c\", \"r\""), options);

    assertTrue(constructorActToo.contains("    Counter actualCounter = new Counter(start);\n"
        + "    int amount = 9;\n"
        + "\n"
        + "    // Assert\n"
        + "    assertThrows(IllegalArgumentException.class, () -> actualCounter.take(amount));\n"),
        constructorActToo);
    assertTrue(translate(tir(throwing, "\"r\""), options).contains("    // Act and Assert\n"
        + "    assertThrows(IllegalArgumentException.class, () -> counter.take(amount));\n"));
  }

  /** An incomplete test's TODO comment gives the reason's text, then the explanation. */
  @Test
  void todoCommentOfAnIncompleteTestGivesItsReason() throws Exception {
    TestCase testCase = tir(ADD_FIVE_AND_TWO, "\"r\"");
    testCase.tir.withIncompletenessReason(new DummyTestTimeoutMessage("Maven"));
    TestClassGenerator.TestOptions options = new TestClassGenerator.TestOptions();
    options.metaInfo = new ProtoConverters() {
      @Override
      public String getExplanation() {
        return "Explained";
      }

      @Override
      public String getSummary() {
        return "";
      }
    };

    String source = translate(testCase, options);

    assertTrue(source.contains("    // TODO: Complete this test.\n"
        + "    //   Dummy test timed out using Maven\n    //   Explained\n"), source);
  }

  /** A generic type is written with its type arguments, and imported. */
  @Test
  void declaresGenericResultWithTypeArguments() throws Exception {
    String source = translate(tir(call("r", "history", "()Ljava/util/List;", "")
        + ",{\"id\": \"s\", \"kind\": \"instanceMethod\", \"this\": \"r\","
        + " \"class\": \"java.util.List\", \"name\": \"size\", \"descriptor\": \"()I\","
        + " \"typeArguments\": [], \"arguments\": []}", "\"r\""),
        new TestClassGenerator.TestOptions());

    assertTrue(source.contains("import java.util.List;\n"), source);
    assertTrue(source.contains("    List<Integer> actualHistoryResult = counter.history();\n"),
        source);
  }

  /** A double NaN has no literal, so it is written as the Double constant. */
  @Test
  void nanArgumentIsWrittenAsTheDoubleConstant() throws Exception {
    String source = translate(tir("{\"id\": \"x\", \"kind\": \"immediate\", \"type\": \"double\","
        + " \"typeArguments\": [], \"value\": \"NaN\"}," + call("r", "times", "(D)I", "\"x\""),
        "\"r\""), new TestClassGenerator.TestOptions());

    assertTrue(source.contains("    double factor = Double.NaN;\n"), source);
  }

  /** Lenient settings that do not inline immediates keep each value in a named variable. */
  @Test
  void lenientSettingsWithoutInliningNameImmediates() throws Exception {
    TestClassGenerator.TestOptions options = new TestClassGenerator.TestOptions();
    LenientSettings settings = new LenientSettings();
    settings.inlineMocks = false;
    options.inputGenerator = settings;

    String source = translate(tir(ADD_FIVE_AND_TWO, "\"r\""), options);

    assertTrue(source.contains("    int start = 5;\n    Counter counter = new Counter(start);\n"),
        source);
    assertTrue(source.contains("    int expectedAddResult = 7;\n"
        + "    assertEquals(expectedAddResult, actualAddResult);\n"), source);
  }
}
