package com.zalviren.cover.instrument.fuzz;

import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/**
 * The fuzzing step of the FUZZTEST group. Nothing in the project names what it adds to a class (no
 * caller, runtime hook or comment), so it takes part in no class: the other steps of the group run
 * as they are.
 */
public final class FuzzTransformer implements InstrumentationStep {
  public static final InstrumentationStep INSTANCE = new FuzzTransformer();

  @Override
  public boolean shouldInstrument(
      ClassLoader classLoader, String internalName, Class<?> classBeingRedefined) {
    return false;
  }

  @Override
  public ClassVisitor createVisitor(ClassVisitor output, ClassLoader classLoader) {
    return output;
  }
}
