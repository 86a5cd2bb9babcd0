package com.zalviren.fuzztest.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A fuzz action varies a test: FieldStep gives the object that a step makes a new value of one of
 * its public fields, right after that step and before the act call, in a copy of the test; the
 * step is that one, not another step of its kind.
 */
class FieldStepTest {
  /** The class under test. */
  public static final class Counter {
    public int count;

    public void check() {}
  }

  private static final ClassLoaderProvider LOADER =
      new ClassLoaderProvider(FieldStepTest.class.getClassLoader());

  @Test
  void theVariedTestSetsTheFieldBeforeTheCall() throws Exception {
    TestTirBuilder builder = TestTirBuilder.create(LOADER);
    ActStep other = builder.construct(ArgumentFlags.ofDeclaringClass(Counter.class.getConstructor()));
    ActStep counter = builder.construct(
        ArgumentFlags.ofDeclaringClass(Counter.class.getConstructor()));
    Tir seed = builder.act(builder.invokeInstance(
        ArgumentFlags.ofDeclaringClass(Counter.class.getMethod("check")), counter));
    BlockResult seven = BlockResult.ofStep(TestTirBuilder.create(LOADER).immediate(7));
    FieldStep action = new FieldStep(LOADER, seed, 0, 0, 0, new InitialAction(LOADER, seed, 0),
        1, counter.getIdentity(), new RankedMember(seven, 1, null), Counter.class.getField("count"),
        1, 0, new LinkedHashMap<>());

    List<Step> steps = action.createPlan(1).state.get().getStepList().getSteps();

    assertEquals(3, seed.getStepList().size());
    assertEquals(5, steps.size());
    assertInstanceOf(ConstructorExpression.class, steps.get(1));
    assertSame(seven.getResult(), steps.get(2));
    FieldPutTerm put = assertInstanceOf(FieldPutTerm.class, steps.get(3));
    assertEquals("count", put.getFieldName());
    assertSame(steps.get(1), put.getTarget());
    assertEquals(7, ((ImmediateExpression) put.getValue()).getValue());
    assertEquals("check", ((ActStep) steps.get(4)).getMethod().getName());
  }
}
