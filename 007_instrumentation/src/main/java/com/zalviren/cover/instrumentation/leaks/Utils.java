/*
 * Helpers that fill the target tables, converting a Class to its internal slash-separated name so
 * keys match the owner names the visitors see.
 */
package com.zalviren.cover.instrumentation.leaks;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;

import java.util.Map;
import java.util.Set;

public final class Utils {
  private Utils() {}

  /**
   * Re-registering the same owner, name and descriptor replaces the earlier Class value.
   */
  public static void registerTransformTarget(Map<AgentMethodIdentifier, Class<?>> targetMap, Class<?> targetClass, String method, String descriptor) {
    targetMap.put(new AgentMethodIdentifier(targetClass.getName().replace('.', '/'), method, descriptor), targetClass);
  }

  public static void registerTransformTarget(Set<AgentMethodIdentifier> targetSet, Class<?> targetClass, String method, String descriptor) {
    targetSet.add(new AgentMethodIdentifier(targetClass.getName().replace('.', '/'), method, descriptor));
  }
}
