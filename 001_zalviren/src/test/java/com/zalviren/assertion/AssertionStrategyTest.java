package com.zalviren.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.assertions.ClassStrategy;
import com.zalviren.combiner.inlining.VariableInliner;
import com.zalviren.combiner.ordering.MethodNameMatcher;
import com.zalviren.combiner.rewrite.DateAssertionBuilder;
import com.zalviren.combiner.rewrite.NameSimplifier;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The value strategies assert on what a small class's methods return. */
class AssertionStrategyTest {
  /** The class whose results are asserted on. */
  public static final class Schedule {
    public static LocalDate day() {
      return LocalDate.of(2024, 3, 1);
    }

    public static LocalTime time() {
      return LocalTime.of(10, 15);
    }

    public static Date date() {
      return new GregorianCalendar(2024, 2, 1, 12, 30).getTime();
    }

    public static LocalDateTime moment() {
      return LocalDateTime.of(2024, 3, 1, 10, 15);
    }

    public static Class<?> kind() {
      return Schedule.class;
    }
  }

  private final ClassLoaderProvider provider =
      new ClassLoaderProvider(AssertionStrategyTest.class.getClassLoader());
  private final List<AssertionStrategy> strategies = Arrays.asList(new ClassStrategy(),
      new VariableInliner(), new NameSimplifier(), new DateAssertionBuilder(),
      new MethodNameMatcher());

  /** The act step calling the given method of Schedule, and the task for the value it returns. */
  private GenerationTask observe(String method, String descriptor) throws Exception {
    Step act = TestTirBuilder.create(provider).invokeStatic(Schedule.class, method, descriptor);
    return GenerationTask.create(Schedule.class.getMethod(method).invoke(null), act);
  }

  /** The one strategy that takes the task decides; the others reject it. */
  private GenerationDecision decide(GenerationTask task) {
    GenerationDecision taken = null;
    for (AssertionStrategy strategy : strategies) {
      GenerationDecision decision = strategy.generateTests(provider, task);
      if (decision.finalDecision) {
        assertEquals(null, taken, "two strategies took " + task);
        taken = decision;
      }
    }
    return taken;
  }

  private static Object expected(AssertionStep assertion) {
    return ((ImmediateExpression) assertion.getExpected()).getValue();
  }

  @Test
  void assertsEachKindOfResultByItsOwnStrategy() throws Exception {
    List<AssertionStep> day = decide(observe("day", "()Ljava/time/LocalDate;")).getAssertions();
    assertEquals(1, day.size());
    assertInstanceOf(AssertEquals.class, day.get(0));
    assertEquals("2024-03-01", expected(day.get(0)));

    List<AssertionStep> time = decide(observe("time", "()Ljava/time/LocalTime;")).getAssertions();
    assertEquals("10:15", expected(time.get(0)));

    List<AssertionStep> date = decide(observe("date", "()Ljava/util/Date;")).getAssertions();
    assertEquals("2024-03-01", expected(date.get(0)));

    GenerationTask kindTask = observe("kind", "()Ljava/lang/Class;");
    List<AssertionStep> kind = decide(kindTask).getAssertions();
    assertInstanceOf(AssertSame.class, kind.get(0));
    assertSame(kindTask.getVariable(), kind.get(0).getActual());

    // a date-time is explored as its date and its time, each a task of its own
    GenerationDecision moment = decide(observe("moment", "()Ljava/time/LocalDateTime;"));
    assertEquals(Arrays.asList(Schedule.day(), Schedule.time()),
        Arrays.asList(moment.explorations.get(0).getObject(),
            moment.explorations.get(1).getObject()));
    assertEquals(1, decide(moment.explorations.get(0)).getAssertions().size());
  }

  @Test
  void leavesOtherValuesToTheOtherStrategies() throws Exception {
    Step act = TestTirBuilder.create(provider).invokeStatic(String.class, "valueOf",
        "(I)Ljava/lang/String;", TestTirBuilder.create(provider).immediate(5));
    for (AssertionStrategy strategy : strategies) {
      GenerationDecision decision = strategy.generateTests(provider, GenerationTask.create("5", act));
      assertFalse(decision.finalDecision);
      assertTrue(decision.getAssertions().isEmpty());
    }
  }
}
