package com.zalviren.cover.support;

import com.zalviren.cover.logging.LogSupport;

import java.util.Arrays;
import java.util.List;

/**
 * Allows us to filter detected classes.
 */
public final class JdkClassFilter {

  /**
   * Matching is by prefix only. Names such as "java.util.List" do not match any prefix and so
   * count as user classes.
   */
  private static final List<String> prefixes = Arrays.asList("sun.",
      "com.sun.",
      "jdk.internal.");

  static {
    LogSupport.getLogger(JdkClassFilter.class);
  }

  private JdkClassFilter() {}

  /**
   * Used to detect whether the given fully qualified class name is a user class.
   *
   * @param javaName Fully qualified class name.
   * @return {@code true} this is a user class.
   */
  public static boolean isUserClass(String javaName) {
    // Null is never a user class. An empty string is one, because it starts with none of the
    // prefixes.
    return javaName != null && prefixes.stream().noneMatch(javaName::startsWith);
  }
}
