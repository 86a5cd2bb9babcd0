/*
 * Marks an interface as mockable when every method it exposes is a getter or setter and it has at
 * least one of each; any other type gets MAYBE. Each method is sorted into GETTER, SETTER or OTHER
 * by name, return type and parameter count, and the kinds found are gathered into a set.
 */
package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.regex.Pattern;

public class AccessorInterfaceRule implements MockabilityRule {
  static {
    LogSupport.getLogger(AccessorInterfaceRule.class);
  }

  enum AccessorKind {
    GETTER,
    SETTER,
    OTHER
  }

  @Override
  public final Decision decide(TypeDescriptor2 type) {
    // Interfaces made up only of getters and setters are mockable.
    Bound bound = type.toRuntimeType();
    return isAccessorOnly(bound) ? Decision.YES : Decision.MAYBE;
  }

  /**
   * For example, setName(String) returning void is SETTER, and isReady() returning boolean or
   * Boolean is GETTER. isReady() returning int is OTHER, and so is getName(String), because it
   * takes a parameter.
   */
  private static AccessorKind classify(Method method) {
    if (Pattern.compile("set[A-Z].*")
            .matcher(method.getName())
            .matches()
        && Void.TYPE.equals(method.getReturnType()) && method.getParameterCount() == 1) {
      return AccessorKind.SETTER;
    }
    if ((Pattern.compile("get[A-Z].*").matcher(method.getName()).matches()
            && !Void.TYPE.equals(method.getReturnType()) && method.getParameterCount() == 0)
        || (Pattern.compile("is[A-Z].*").matcher(method.getName()).matches()
            && (Boolean.TYPE.equals(method.getReturnType())
                || Boolean.class.equals(method.getReturnType()))
            && method.getParameterCount() == 0)) {
      return AccessorKind.GETTER;
    }
    return AccessorKind.OTHER;
  }

  private static boolean isAccessorOnly(Bound bound) {
    Class<?> realClass = bound.getRawClass();
    if (!realClass.isInterface()) {
      return false;
    }
    try {
      Set<AccessorKind> accessorKinds =
          ReflectionUtils.getMethodsSorted(realClass).stream()
              .map(AccessorInterfaceRule::classify)
              .collect(CollectorUtils.toSet());
      // Both kinds are required, so an interface with only getters, or with no methods, yields
      // false.
      return !accessorKinds.contains(AccessorKind.OTHER) && accessorKinds.contains(AccessorKind.SETTER)
          && accessorKinds.contains(AccessorKind.GETTER);
    } catch (NoClassDefFoundError ignore) {
      // If a method's types cannot be loaded, the type is treated as not accessor-only.
      return false;
    }
  }
}
