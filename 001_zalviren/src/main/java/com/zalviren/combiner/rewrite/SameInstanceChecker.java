/*
 * Assertion strategy that emits an assertSame between the expression that produced a tracked
 * object and a later variable that holds it. Per-object state lives in the shared
 * AssertionContext, and each call counts one more visit, so the result depends on how often the
 * object has been seen.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionUtils;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

public class SameInstanceChecker implements AssertionStrategy {
  private static String toInternalName(String classBinaryName) {
    return classBinaryName.replace('.', '/');
  }

  private AssertionContext context;

  private SameInstanceChecker() {}

  public SameInstanceChecker(AssertionContext context) {
    this.context = context;
  }

  @Override
  public GenerationDecision generateTests(ClassLoaderProvider
                                              classLoaderProvider, GenerationTask task) {
    // Objects without tracked state are rejected, and no counter changes.
    ObjectVisitInfo trackedInfo =
        context.getObjectStates().get(task.getObject());
    if (trackedInfo == null) {
      return GenerationDecision.reject();
    }
    trackedInfo.numVisits++;
    // Visits below minAssertSameVisit are skipped. With minAssertSameVisit 2, the first call
    // (count 1) rejects and the second (count 2) may assert.
    boolean myMark = trackedInfo.numVisits < trackedInfo.minAssertSameVisit;
    if (!myMark && !AssertionUtils
        .isSameChain(trackedInfo.objectMaker, task.getVariable())) {
      TestTirBuilder tirBuilder = TestTirBuilder.create(classLoaderProvider);
      tirBuilder.assertSame(
          trackedInfo.objectMaker,
          task.getVariable(),
          "Both values must present the same instance.",
          false);
      // The assertion block is accepted only once the count exceeds maxAllowedVisits; before that
      // it is returned with a rejection.
      if (trackedInfo.numVisits > trackedInfo.maxAllowedVisits) {
        return GenerationDecision.acceptWith(tirBuilder.buildBlock());
      }
      return GenerationDecision.rejectWith(tirBuilder.buildBlock());
    }
    return GenerationDecision.reject();
  }
}
