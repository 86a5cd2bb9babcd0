package com.zalviren.assertion.generator.exclusion;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.exception.StackTraceUtils;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.mocking.rules.PackagePrefixRule;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.utils.ReferenceVisitors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.slf4j.MDC;

/**
 * Classes that belong to this tool itself (its own packages, the libraries it ships relocated
 * under them, and the recording runtime), which are never instrumented nor used as values in
 * generated tests; and the phase of work that the log lines of this thread belong to.
 */
public final class ClassExclusions {
  private ClassExclusions() {}

  /**
   * True for a binary class name, such as "com.example.Foo$Bar", that lies in the tool's own
   * packages.
   */
  public static boolean isExcluded(String className) {
    return className.startsWith(StackTraceUtils.IsDiffblueCode.DIFFBLUE_PACKAGE);
  }

  /**
   * Hands on a value read reflectively from a class of the code under test, e.g. a declaring class
   * or declared annotations, where the reading code itself calls no user code.
   */
  public static <T> T check(T value) {
    return value;
  }

  /**
   * Marks the log lines that follow on this thread with the phase's label (the logging patterns
   * print it as %X{phase}).
   */
  public static void setPhase(Phase phase) {
    MDC.put("phase", phase.label);
  }

  /**
   * A copy of the TIR where each object its arrange builds by a constructor of a type to force-mock
   * (a prefix of mocked, as in PackagePrefixRule) is a mock of that type instead; a type under a
   * prefix of excluded is kept as built, and so are the act and the instance it is called on.
   */
  public static Tir apply(Tir tir, ClassInfoIndex index, Collection<String> excluded,
      Collection<String> mocked, HelperFactory helpers) {
    PackagePrefixRule rule =
        new PackagePrefixRule(new LinkedHashSet<>(excluded), new LinkedHashSet<>(mocked));
    Tir result = tir.deepCopy();
    StepBlock block = result.getStepList();
    for (Step step : new ArrayList<>(block.getSteps())) {
      if (step instanceof ConstructorExpression && rule.decide(step.getType()) == Decision.YES
          && result.getActSteps().stream().noneMatch(act -> act == step || act.getReceiver() == step)) {
        Step mock = new MockInstanceTerm(step.getType());
        StepBlock.Inserter.forBlock(block).insertBefore(step).addStep(mock);
        ReferenceVisitors.acceptAll(result, (user, operand) -> operand == step ? mock : null);
        block.removeStep(step);
      }
    }
    result.validate();
    return result;
  }
}
