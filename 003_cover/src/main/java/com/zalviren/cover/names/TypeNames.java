package com.zalviren.cover.names;

import com.zalviren.shaded.org.eclipse.core.runtime.NullProgressMonitor;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Static methods for handling of type names (i.e. fully qualified class names).
 */
public final class TypeNames {
  static {
    new NullProgressMonitor();
  }

  /**
   * Return last component from qualified type name: {@code java.lang.Object -> Object}
   *
   * @param className type name
   * @return simple name
   */
  public static String simpleName(String className) {
    // No dot means the name is unqualified and is returned as is; nested names keep their '$'
    // part, so a.b.Outer$In gives Outer$In.
    int last = className.lastIndexOf('.');
    if (-1 == last) {
      return className;
    }
    return className.substring(last + 1);
  }

  /**
   * Return top level type name of a qualified method name, without the part from the last
   * {@code ':'} on, without the method name, and without any inner type parts.
   */
  public static String topLevelType(String qualifiedMethod) {
    // Needs a ':' and a dot before it, or substring throws. For a.b.Outer$In.run:()V this gives
    // a.b.Outer$In.run, then a.b.Outer$In, then a.b.Outer.
    String type = qualifiedMethod.substring(0, qualifiedMethod.lastIndexOf(':'));
    int dot = type.lastIndexOf('.');
    String topLevel = type.substring(0, dot);
    // The first '$' cuts off every nesting level at once.
    int dollar = topLevel.indexOf('$');
    if (-1 == dollar) {
      return topLevel;
    }
    return topLevel.substring(0, dollar);
  }

  /**
   * Return path for source file of a given method's type.
   *
   * @param qualifiedMethod qualified name of a method.
   * @return relative path for java source file of a top level class surrounding given name.
   */
  public static Path sourcePath(String qualifiedMethod) {
    String topLevel = topLevelType(qualifiedMethod);
    String path = topLevel.replace('.', '/') + ".java";
    return Paths.get(path);
  }

  /**
   * Return the last two dot-separated components before the last {@code ':'}, i.e. the simple
   * type name and the method name.
   */
  public static String shortName(String qualifiedMethod) {
    // Needs at least two dot-separated parts before the last ':'. For a.b.Outer$In.run:()V this
    // returns Outer$In.run.
    String type = qualifiedMethod.substring(0, qualifiedMethod.lastIndexOf(':'));
    String[] parts = type.split("\\.");
    return parts[parts.length - 2] + '.' + parts[parts.length - 1];
  }
}
