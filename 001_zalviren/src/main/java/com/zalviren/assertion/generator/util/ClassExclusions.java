package com.zalviren.assertion.generator.util;

import com.zalviren.cover.commons.reflect.MemberKey;

import java.util.Map;
import java.util.Set;

/**
 * Registers the library methods that the file-leak instrumentation rewrites, keyed the way ASM
 * names them while it visits a class.
 */
public final class ClassExclusions {
  private ClassExclusions() {}

  /**
   * Maps the method to the class that declares it. The key holds the slash-separated internal name
   * of the class, as ASM reports owners; registering the same method again replaces its class.
   */
  public static void register(
      Map<MemberKey, Class<?>> methods, Class<?> declaringClass, String name, String descriptor) {
    methods.put(key(declaringClass, name, descriptor), declaringClass);
  }

  /** Adds the method, keyed as by {@link #register}, to a set where only membership matters. */
  public static void registerKey(
      Set<MemberKey> methods, Class<?> declaringClass, String name, String descriptor) {
    methods.add(key(declaringClass, name, descriptor));
  }

  private static MemberKey key(Class<?> declaringClass, String name, String descriptor) {
    return new MemberKey(declaringClass.getName().replace('.', '/'), name, descriptor);
  }
}
