/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.text.StringUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** String helpers. */
public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** The part before the last dot, or "" when there is none. */
  public static String getPackageName(String fqName) {
    int dot = fqName.lastIndexOf('.');
    return dot < 0 ? "" : fqName.substring(0, dot);
  }

  /** The part after the last occurrence of the separator, or null when it does not occur. */
  public static String substringAfterLast(String text, String separator) {
    int i = text.lastIndexOf(separator);
    return i < 0 ? null : text.substring(i + separator.length());
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }

  /** Splits at each separator, leaving out empty parts. */
  public static List<String> split(String text, String separator) {
    List<String> result = new ArrayList<>();
    int from = 0;
    while (from <= text.length()) {
      int i = text.indexOf(separator, from);
      int end = i < 0 ? text.length() : i;
      if (end > from) {
        result.add(text.substring(from, end));
      }
      if (i < 0) {
        break;
      }
      from = i + separator.length();
    }
    return result;
  }
}
