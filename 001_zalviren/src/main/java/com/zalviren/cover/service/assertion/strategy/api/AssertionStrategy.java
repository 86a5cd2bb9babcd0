package com.zalviren.cover.service.assertion.strategy.api;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

/** One way of asserting on an observed value: it handles the task's value or rejects it. */
public interface AssertionStrategy {
  GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider, GenerationTask task);
}
