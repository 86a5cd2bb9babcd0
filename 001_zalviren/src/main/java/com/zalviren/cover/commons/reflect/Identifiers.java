package com.zalviren.cover.commons.reflect;

import com.zalviren.tir.utils.JavaKeywords;

/** Turns names into valid Java identifiers for the fields and variables of generated tests. */
public final class Identifiers {
  private Identifiers() {}

  /**
   * The name as a valid Java identifier: characters an identifier cannot hold become '_', a name
   * that cannot start an identifier gets a leading '_', and a keyword gets a trailing '_'.
   */
  public static String normalize(String name) {
    StringBuilder result = new StringBuilder(name.length() + 1);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      result.append(Character.isJavaIdentifierPart(c) ? c : '_');
    }
    if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
      result.insert(0, '_');
    }
    if (JavaKeywords.isKeyword(result.toString())) {
      result.append('_');
    }
    return result.toString();
  }

  /**
   * A field name for a value of the named type: the simple name without type arguments, starting
   * in lower case, with "Array" for an array type. For example "java.util.List<String>" gives
   * "list" and "int[]" gives "intArray".
   */
  public static String toFieldName(String typeName) {
    int arguments = typeName.indexOf('<');
    String raw = arguments < 0 ? typeName : typeName.substring(0, arguments);
    boolean array = raw.endsWith("[]") || typeName.endsWith("[]");
    raw = raw.replace("[]", "");
    String simple = raw.substring(Math.max(raw.lastIndexOf('.'), raw.lastIndexOf('$')) + 1);
    if (simple.isEmpty()) {
      simple = "value";
    }
    String field = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
    return normalize(array ? field + "Array" : field);
  }
}
