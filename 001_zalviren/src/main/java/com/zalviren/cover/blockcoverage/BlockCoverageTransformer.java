/*
 * Offers one shared filter instance that wraps each class visitor it is given in block-coverage
 * instrumentation.
 */
package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

public final class BlockCoverageTransformer extends InstrumentationFilter {
  public static final BlockCoverageTransformer INSTANCE;

  static {
    // Runs during class initialization, before INSTANCE is assigned.
    CoverageRuntime.ensureLoaded();
    INSTANCE = new BlockCoverageTransformer();
  }

  @Override
  public final ClassVisitor createVisitor(
      final ClassVisitor classVisitor, final ClassLoader classLoader) {
    return new BlockCoverageClassVisitor(classVisitor);
  }
}
