/*
 * Stand-in for the IntelliJ platform's com.intellij.util.xmlb.XmlSerializerUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Copies state between beans. */
public final class XmlSerializerUtil {
  private XmlSerializerUtil() {
  }

  /** Copies every non-static, non-final field of {@code from} into {@code to}. */
  public static <T> void copyBean(T from, T to) {
    for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isFinal(m)) {
          continue;
        }
        try {
          f.setAccessible(true);
          f.set(to, f.get(from));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }
}
