package com.zalviren.fuzztest.coverage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.tir.mocking2.EmptyMockInvocations;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The refinement loop keeps a run when its evaluator calls it new: a run is new when it shows a
 * boolean or enum result, or (for a static method) an enum argument, not seen in the runs recorded.
 */
class TirEvaluatorTest {
  enum Level { LOW, HIGH }

  static Level grade(int score, Level floor) {
    return floor;
  }

  Level gradeOf(int score, Level floor) {
    return floor;
  }

  private static ExecutionResult run(Object returned, Object... arguments) {
    return new ExecutionResult(null, new EmptyMockInvocations(), Arrays.asList(arguments),
        returned, null, null, null, Collections.emptyMap(), new EdgeCoverage(), true, false);
  }

  private static ArgumentFlags method(String name) throws Exception {
    return ArgumentFlags.ofDeclaringClass(
        TirEvaluatorTest.class.getDeclaredMethod(name, int.class, Level.class));
  }

  @Test
  void aRunIsNewWhileItShowsAnUnseenValue() throws Exception {
    TirEvaluator evaluator = TirEvaluator.create(true, method("grade"));
    assertTrue(evaluator.isEmpty());
    assertTrue(evaluator.isNew(run(Level.LOW, 5, Level.LOW)));
    evaluator.record(run(Level.LOW, 5, Level.LOW));

    assertFalse(evaluator.isEmpty());
    assertFalse(evaluator.isNew(run(Level.LOW, 5, Level.LOW)));
    assertTrue(evaluator.isNew(run(Level.LOW, 5, Level.HIGH)));
    assertTrue(evaluator.isNew(run(Level.HIGH, 5, Level.LOW)));
    assertTrue(evaluator.isNew(run(true, 5, Level.LOW)));
  }

  @Test
  void enumValuesCountOnlyForStaticMethods() throws Exception {
    TirEvaluator evaluator = TirEvaluator.create(false, method("gradeOf"));
    evaluator.record(run(Level.LOW, 5, Level.LOW));

    assertFalse(evaluator.isNew(run(Level.HIGH, 5, Level.HIGH)));
    assertTrue(evaluator.isNew(run(false, 5, Level.LOW)));
  }
}
