package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.dummy.AnalysisResultParser;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.quality.SkeletonQuality;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.util.TirUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * An analyzer result crosses to its client: the report of a class holds one JSON object per test
 * case, which the client reads back into the same TIR.
 */
class TirSerializerTest {

  private final TirJsonParser parser =
      new TirJsonParser(new ClassLoaderProvider(getClass().getClassLoader()));

  @Test
  void reportOfTestCaseReadsBackIntoEqualTir() throws Exception {
    TestCase original = parse("{\"steps\": ["
        + "{\"id\": \"list\", \"kind\": \"constructor\", \"class\": \"java.util.ArrayList\","
        + " \"descriptor\": \"()V\", \"typeArguments\": [{\"arguments\": []},"
        + " {\"arguments\": [\"Ljava/lang/String;\"]}], \"arguments\": []},"
        + "{\"id\": \"text\", \"kind\": \"immediate\", \"type\": \"string\", \"typeArguments\": [],"
        + " \"value\": \"a\\\"b\"},"
        + "{\"id\": \"add\", \"kind\": \"instanceMethod\", \"this\": \"list\","
        + " \"class\": \"java.util.ArrayList\", \"name\": \"add\","
        + " \"descriptor\": \"(Ljava/lang/Object;)Z\", \"typeArguments\": [],"
        + " \"arguments\": [\"text\"]},"
        + "{\"id\": \"nan\", \"kind\": \"immediate\", \"type\": \"double\", \"typeArguments\": [],"
        + " \"value\": \"NaN\"},"
        + "{\"id\": \"unit\", \"kind\": \"immediate\", \"type\": \"enum\","
        + " \"class\": \"java.util.concurrent.TimeUnit\", \"typeArguments\": [],"
        + " \"value\": \"SECONDS\"},"
        + "{\"id\": \"yes\", \"kind\": \"immediate\", \"type\": \"boolean\","
        + " \"typeArguments\": [], \"value\": true},"
        + "{\"id\": \"check\", \"kind\": \"assertEquals\", \"expected\": \"yes\","
        + " \"actual\": \"add\", \"message\": \"added\", \"negate\": false}],"
        + " \"act\": [\"add\"],"
        + " \"fields\": [{\"fieldName\": \"names\", \"fieldAnnotations\": [],"
        + " \"fieldType\": {\"class\": \"java.util.List\","
        + " \"typeArguments\": [{\"arguments\": [\"Ljava/lang/String;\"]}]}}],"
        + " \"skeleton\": true}");

    TestCase readBack = roundTrip(original);

    assertSameTir(original.tir, readBack.tir);
    assertEquals("add", readBack.tir.getMutType().getName());
    assertEquals(original.tir.getDeclarations(), readBack.tir.getDeclarations());
    assertTrue(readBack.tir.isSkeleton());
    assertInstanceOf(SkeletonQuality.class, readBack.qualityRating);
  }

  @Test
  void stubbedMockKeepsItsMatchersAndActions() throws Exception {
    TestCase original = parse("{\"steps\": ["
        + "{\"id\": \"mock\", \"kind\": \"mockInstance\", \"class\": \"java.util.List\","
        + " \"typeArguments\": [{\"arguments\": [\"Ljava/lang/String;\"]}]},"
        + "{\"id\": \"zero\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 0},"
        + "{\"id\": \"text\", \"kind\": \"immediate\", \"type\": \"string\", \"typeArguments\": [],"
        + " \"value\": \"x\"},"
        + "{\"id\": \"stub\", \"kind\": \"mockInstanceMethod\", \"this\": \"mock\","
        + " \"class\": \"java.util.List\", \"name\": \"get\", \"descriptor\": \"(I)Ljava/lang/Object;\","
        + " \"typeArguments\": [], \"when\": [{\"value\": \"zero\"}],"
        + " \"actions\": [{\"kind\": \"return\", \"value\": \"text\"},"
        + " {\"kind\": \"answer\", \"key\": \"java.util.Map\", \"value\": \"zero\"},"
        + " {\"kind\": \"unsupported\"}]},"
        + "{\"id\": \"get\", \"kind\": \"instanceMethod\", \"this\": \"mock\","
        + " \"class\": \"java.util.List\", \"name\": \"get\", \"descriptor\": \"(I)Ljava/lang/Object;\","
        + " \"typeArguments\": [], \"arguments\": [\"zero\"]},"
        + "{\"id\": \"verify\", \"kind\": \"verifyMock\", \"this\": \"mock\","
        + " \"class\": \"java.util.List\", \"name\": \"get\", \"descriptor\": \"(I)Ljava/lang/Object;\","
        + " \"typeArguments\": [], \"argumentMatchers\": [{\"type\": \"int\"}],"
        + " \"numExpectedInvocations\": 1}],"
        + " \"act\": [\"get\"]}");

    TestCase readBack = roundTrip(original);

    assertSameTir(original.tir, readBack.tir);
    MockInstanceMethodTerm stub = (MockInstanceMethodTerm) readBack.tir.getStepList().getSteps().get(3);
    assertEquals(3, stub.getActions().size());
    assertEquals(Map.class, ((AnswerAction) stub.getActions().get(1)).getKey());
    assertEquals(readBack.tir.getStepList().getSteps().get(2),
        ((ReturnValueAction) stub.getActions().get(0)).value);
  }

  private TestCase parse(String tirJson) throws Exception {
    JSONObject testCase = new JSONObject();
    testCase.put("tir", new JSONParser().parse(tirJson));
    testCase.put("qualityRating", new SkeletonQuality().toJson());
    return TestCase.fromJson(testCase, parser);
  }

  /**
   * Writes the test case as the analyzer reports it and reads the report back as the client of the
   * analyzer service does.
   */
  private TestCase roundTrip(TestCase testCase) throws Exception {
    MethodGroup method =
        new MethodGroup(MethodSignature.fromExecutable(testCase.tir.getMutType().getExecutable()));
    AnalysisResult result = new AnalysisResult.SuccessResult(
        method, new ExecutionSummary(), List.of(testCase), new ArrayList<>());
    Candidates report = AnalysisResult.toReport(Optional.of(result));
    assertEquals(1, report.names.size());
    AnalysisResult readBack =
        AnalysisResultParser.parseResult(getClass()::getClassLoader, report).orElseThrow();
    assertEquals(result.getMethod(), readBack.getMethod());
    return ((AnalysisResult.SuccessResult) readBack).getResults().get(0);
  }

  private static void assertSameTir(Tir expected, Tir actual) {
    assertTrue(TirUtils.equalLists(expected.getStepList().getSteps(),
        actual.getStepList().getSteps()), () -> expected + " read back as " + actual);
    assertTrue(TirUtils.equalLists(expected.getActSteps(), actual.getActSteps()));
    assertEquals(expected.getMutType(), actual.getMutType());
  }
}
