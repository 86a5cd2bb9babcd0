package com.zalviren.cover.commons.reflect;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the superclasses of a class.
 */
public final class TypeHierarchy {
  private TypeHierarchy() {}

  /**
   * The class itself followed by its superclasses, ending with Object; for an interface or a
   * primitive type, only the type itself.
   */
  public static List<Class<?>> getSuperclassChain(Class<?> clazz) {
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
      chain.add(current);
    }
    return chain;
  }
}
