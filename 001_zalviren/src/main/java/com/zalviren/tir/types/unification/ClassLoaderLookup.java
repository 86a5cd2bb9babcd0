package com.zalviren.tir.types.unification;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Looks classes up by name for a {@link Unifier}.
 */
public final class ClassLoaderLookup {
  private ClassLoaderLookup() {}

  /**
   * The class of each name that the loader can load (without initializing it); a name it can't
   * load gives no class.
   */
  public static Function<String, Stream<Class<?>>> lookupIn(ClassLoader classLoader) {
    return name -> {
      try {
        return Stream.of(Class.forName(name, false, classLoader));
      } catch (ClassNotFoundException | LinkageError e) {
        return Stream.empty();
      }
    };
  }
}
