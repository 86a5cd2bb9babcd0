package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Modifier;

/**
 * If an interface has one abstract method, it's a functional interface, which we can mock.
 */
public final class FunctionalInterfaceRule implements MockabilityRule {
  @Override
  public final Decision decide(TypeDescriptor2 type) {
    Bound bound = type.toRuntimeType();
    return isFunctionalInterface(bound) ? Decision.YES : Decision.MAYBE;
  }

  private static boolean isFunctionalInterface(Bound bound) {
    final Class<?> realClass = bound.getRawClass();
    // Only interfaces can carry this annotation, so it is accepted without counting methods.
    if (realClass.isAnnotationPresent(FunctionalInterface.class)) {
      return true;
    }

    try {
      // Either an interface is explicitly declared as functional, or it's inferred,
      // and if it can be implemented with a single lambda expression, it's functional.
      return realClass.isInterface()
        && ReflectionUtils.getMethodsSorted(realClass).stream()
        // Only methods that need to be implemented are relevant.
        .filter(m -> Modifier.isAbstract(m.getModifiers()))
        // Default methods don't need to be implemented.
        .filter(m -> !m.isDefault())
        .count() == 1;
    } catch (NoClassDefFoundError ignore) {
      return false;
    }
  }
}
