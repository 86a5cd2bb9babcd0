/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ArrayUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util;

import java.util.Arrays;

/** Array helpers. */
public final class ArrayUtil {
  private ArrayUtil() {
  }

  public static <T> T[] append(T[] array, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }
}
