package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.util.StringHelper;
import com.zalviren.tir.utils.JavaKeywords;

/**
 * Java identifiers for generated code: names derived from types, and any name made legal.
 */
public final class Identifiers {

  private Identifiers() {}

  /**
   * Makes a name a legal Java identifier: every character that cannot be part of one becomes '_',
   * a name that cannot start one gets a leading '_', and a keyword gets a trailing '_'. For example
   * "my-field" gives "my_field", "1st" gives "_1st" and "int" gives "int_".
   *
   * @param name a name, possibly empty
   * @return the legal identifier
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
   * A field name for a value of the named type: the simple class name with its leading capitals
   * lowered, type arguments dropped and "Array" added per array dimension. For example
   * "java.util.List<com.x.Owner>" gives "list", "com.x.URLParser" gives "urlParser",
   * "com.x.Outer$Inner[]" gives "innerArray" and "int" gives "int_".
   *
   * @param typeName a type name as written by the type terms, qualified or not
   * @return the field name, a legal identifier
   */
  public static String toFieldName(String typeName) {
    String name = typeName;
    int typeArguments = name.indexOf('<');
    if (typeArguments >= 0) {
      // Array brackets of a parameterized type follow its type arguments.
      name = name.substring(0, typeArguments) + name.substring(name.lastIndexOf('>') + 1);
    }
    StringBuilder suffix = new StringBuilder();
    while (name.endsWith("[]")) {
      name = name.substring(0, name.length() - 2);
      suffix.append("Array");
    }
    name = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
    return normalize(StringHelper.lowerAcronymPrefix(name) + suffix);
  }
}
