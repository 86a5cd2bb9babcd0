/*
 * Turns a property map into command-line arguments, "-P" entries for project properties and "-D"
 * for system ones, one array element per entry.
 */
package com.zalviren.dependency.gradletooling.args;

import java.util.Map;

public class PropertyArguments {

  public static String[] projectProperties(Map<String, String> properties) {
    return toArguments("-P", properties);
  }

  public static String[] systemProperties(Map<String, String> properties) {
    return toArguments("-D", properties);
  }

  /** Formats each entry as the given prefix followed by key=value. */
  private static String[] toArguments(String prefix, Map<String, String> properties) {
    // Example: prefix "-D" and entry foo→bar give "-Dfoo=bar"; the order follows the map's entry
    // iteration.
    String format = prefix + "%s=%s";
    return properties
        .entrySet()
        .stream()
        .map(e -> String.format(format, e.getKey(), e.getValue()))
        .toArray(String[]::new);
  }
}
