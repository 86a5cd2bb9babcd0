package com.zalviren.cover.instrumentation.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.instrumentation.InstrumentationStep;
import com.zalviren.cover.launcher.NoInstrumentation;

import org.junit.jupiter.api.Test;

class UserCodeInstrumentationStepTest {

  static final class NotInstrumentedLoader extends ClassLoader implements NoInstrumentation {
    NotInstrumentedLoader(ClassLoader parent) {
      super(parent);
    }
  }

  @Test
  void onlyUserClassesOfUserLoadersAreInstrumented() {
    InstrumentationStep step = InstrumentationCleanupStep.INSTANCE;
    ClassLoader parent = getClass().getClassLoader();
    ClassLoader user = new ClassLoader(parent) {};

    assertTrue(step.shouldClassBeInstrumented(user, "org/example/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(null, "org/example/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(
        ClassLoader.getSystemClassLoader(), "org/example/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(
        ClassLoader.getPlatformClassLoader(), "org/example/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(
        new NotInstrumentedLoader(parent), "org/example/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(user, "sun/reflect/Shop", null, null));
    assertFalse(step.shouldClassBeInstrumented(
        user, "org/springframework/beans/Shop", null, null));
  }
}
