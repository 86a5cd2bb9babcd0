package com.zalviren.cover.commons.files;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

/**
 * Generation strategy that only declares the task's variable with its resolved type.
 */
public class VariableDeclarationStrategy implements AssertionStrategy {

  @Override
  public GenerationDecision generateTests(ClassLoaderProvider cl, GenerationTask task) {
    // A task that already has an object is rejected. Primitive types are accepted with no steps.
    // Any other type gets a declaration of its resolved type for the task's variable.
    if (task.getObject() != null) {
      return GenerationDecision.reject();
    }
    if (TypeTerms.isPrimitive(task.getType())) {
      return GenerationDecision.accept();
    }
    TestTirBuilder p = TestTirBuilder.create(cl);
    task.getVariable().markUsed();
    return GenerationDecision.acceptWith(p.buildBlock());
  }
}
