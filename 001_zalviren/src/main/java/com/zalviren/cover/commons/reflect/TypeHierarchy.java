package com.zalviren.cover.commons.reflect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the superclasses of a class: as a list, or one class at a time as an iterator that starts
 * with the class itself.
 */
public final class TypeHierarchy implements Iterator<Class<?>> {
  /** The class {@link #next()} returns; null once Object (or an interface) has been returned. */
  private Class<?> current;

  public TypeHierarchy(Class<?> clazz) {
    this.current = clazz;
  }

  @Override
  public boolean hasNext() {
    return current != null;
  }

  @Override
  public Class<?> next() {
    if (current == null) {
      throw new NoSuchElementException();
    }
    Class<?> result = current;
    current = current.getSuperclass();
    return result;
  }

  /**
   * The class itself followed by its superclasses, ending with Object; for an interface or a
   * primitive type, only the type itself.
   */
  public static List<Class<?>> getSuperclassChain(Class<?> clazz) {
    List<Class<?>> chain = new ArrayList<>();
    new TypeHierarchy(clazz).forEachRemaining(chain::add);
    return chain;
  }
}
