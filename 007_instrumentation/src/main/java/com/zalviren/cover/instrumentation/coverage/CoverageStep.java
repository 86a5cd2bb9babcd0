package com.zalviren.cover.instrumentation.coverage;

import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.instrumentation.common.UserCodeInstrumentationStep;

import org.objectweb.asm.ClassVisitor;

/**
 * Used to instrument user classes with {@link CoverageClassVisitor#CoverageClassVisitor}, which
 * inserts calls to the coverage runtime so that covered code can be tracked.
 */
public class CoverageStep extends UserCodeInstrumentationStep {
  public static final CoverageStep INSTANCE;

  static {
    // Make sure the runtime reporting code is loaded.
    CoverageRuntime.ensureLoaded();
    // INSTANCE is assigned only after the runtime is loaded, so no transformer can exist before
    // the hooks it calls are available.
    INSTANCE = new CoverageStep();
  }

  @Override
  public ClassVisitor makeTransformer(ClassVisitor outer, ClassLoader loader) {
    return new CoverageClassVisitor(outer);
  }
}
