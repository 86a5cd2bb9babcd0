package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.quality.SkeletonQuality;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** A test case as the analyzer hands it to the plug-in: TIR JSON read into the step model. */
class TestCaseTest {

  @Test
  void readsStepsActAndRatingFromJson() throws Exception {
    String json = "{\"tir\": {\"steps\": ["
        + "{\"id\": \"a\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": -3},"
        + "{\"id\": \"b\", \"kind\": \"staticMethod\", \"class\": \"java.lang.Math\","
        + " \"name\": \"abs\", \"descriptor\": \"(I)I\", \"typeArguments\": [],"
        + " \"arguments\": [\"a\"]},"
        + "{\"id\": \"c\", \"kind\": \"immediate\", \"type\": \"int\", \"typeArguments\": [],"
        + " \"value\": 3},"
        + "{\"id\": \"d\", \"kind\": \"assertEquals\", \"expected\": \"c\", \"actual\": \"b\","
        + " \"message\": \"abs\", \"negate\": false}],"
        + " \"act\": [\"b\"]},"
        + " \"qualityRating\": {\"quality\": \"skeleton\"}}";
    TirJsonParser parser =
        new TirJsonParser(new ClassLoaderProvider(getClass().getClassLoader()));

    TestCase testCase = TestCase.fromJson((JSONObject) new JSONParser().parse(json), parser);

    List<Step> steps = testCase.getTir().getStepList().getSteps();
    assertEquals(4, steps.size());
    StaticMethodExpression act =
        assertInstanceOf(StaticMethodExpression.class, testCase.getTir().getActStep());
    assertSame(steps.get(1), act);
    assertEquals("abs", act.getMethod().getName());
    assertEquals(-3, ((ImmediateExpression) act.getArguments().get(0)).getValue());
    assertEquals("abs", testCase.getTir().getMutType().getName());
    AssertEquals check = assertInstanceOf(AssertEquals.class, steps.get(3));
    assertSame(steps.get(2), check.getExpected());
    assertSame(act, check.getActual());
    assertInstanceOf(SkeletonQuality.class, testCase.qualityRating);
  }
}
