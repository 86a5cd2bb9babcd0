package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.logging.LogSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Utilities for class names.
 */
public final class ClassNames {
  /**
   * Private constructor to prevent instances of this class being constructed.
   */
  private ClassNames() {
    // This also stops reflective instantiation through setAccessible.
    throw new AssertionError("Don't construct instances of this class!");
  }

  static {
    LogSupport.getLogger(ClassNames.class);
  }

  /**
   * Convenient access to line separator from system properties.
   */
  public static final String lineSeparator = System.lineSeparator();

  /**
   * Gets the package name for the provided class.
   *
   * @param theClass the class whose package is to be returned.
   * @return the package name for the provided class.
   */
  public static String getPackageName(final Class<?> theClass) {
    // Arrays are reduced to their element type, so String[][] gives "java.lang". A primitive
    // element type has no Package and yields "".
    Class unboxed = theClass;
    while (unboxed.isArray()) {
      unboxed = unboxed.getComponentType();
    }
    if (unboxed.getPackage() == null) {
      // no package information is available for the class passed
      return "";
    }
    return unboxed.getPackage().getName();
  }

  /**
   * @param delimitedClassName Class name string which may be preceded by package name
   * @return Package name (or empty string if no package part was found)
   */
  public static String getPackageName(String delimitedClassName) {
    // "com.x.Outer$Inner" gives "com.x", and "Foo" gives "". A nested class written with dots
    // keeps its outer class in the result.
    int lastDelimiter = delimitedClassName.lastIndexOf('.');
    if (lastDelimiter == -1) {
      // class is not preceded by package
      return "";
    }
    return delimitedClassName.substring(0, lastDelimiter);
  }

  /**
   * Get the package name from a dotted class name.
   */
  public static String getPackageNameOrNull(String delimitedClassName) {
    // Unlike getPackageName(String), a name without a dot gives null instead of "".
    int lastDelimiter = delimitedClassName.lastIndexOf('.');
    if (lastDelimiter < 0) {
      return null;
    }
    return delimitedClassName.substring(0, lastDelimiter);
  }

  /**
   * @param delimitedClassName Class name string that is supposed to be preceded by package name
   * @return Simple class name without package name and inner class prefixes
   */
  public static String getSimpleName(String delimitedClassName) {
    // The last '.' or '$' wins: "com.x.Outer$Inner" gives "Inner". A name ending in '$' gives "".
    int maxIndex = Integer.max(delimitedClassName.lastIndexOf('.'),
                               delimitedClassName.lastIndexOf('$'));
    return maxIndex == -1
           ? delimitedClassName
           : delimitedClassName.substring(maxIndex + 1);
  }

  /**
   * Convenience mapper from slashed to dotted name.
   */
  public static String toDottedName(@Nullable String slashedName) {
    // A null name passes through as null.
    if (slashedName == null) {
      return null;
    }
    return slashedName.replace('/', '.');
  }

  /**
   * Convenience mapper from dotted to slashed name.
   */
  public static String toInternalName(String dottedName) {
    return dottedName.replace('.', '/');
  }

  /**
   * Returns a string representation (using slashes) of the given type.
   *
   * @param theClass the class whose name is sought.
   * @return the slashed name of the provided class.
   */
  public static String getInternalName(final Class<?> theClass) {
    return toInternalName(theClass.getName());
  }

  /**
   * Only class file major versions 45 to 59 are named, e.g. 52 gives "8". Any other value gives
   * "<unknown>".
   */
  private static String getJavaVersionName(int classFileVersion) {
    switch (classFileVersion) {
      case 45:
        return "1";
      case 46:
        return "2";
      case 47:
        return "3";
      case 48:
        return "4";
      case 49:
        return "5";
      case 50:
        return "6";
      case 51:
        return "7";
      case 52:
        return "8";
      case 53:
        return "9";
      case 54:
        return "10";
      case 55:
        return "11";
      case 56:
        return "12";
      case 57:
        return "13";
      case 58:
        return "14";
      case 59:
        return "15";
      default:
        return "<unknown>";
    }
  }

  public static Pair<String,String> getClassVersions(UnsupportedClassVersionError ex) {
    final String pattern = "(?<major>\\d+)(\\.\\d+)?";
    final Matcher matcher =
      Pattern
        .compile(pattern)
        .matcher(ex.getMessage());
    int max = -1;
    // The largest number anywhere in the message is taken, e.g. 55.0 and 52.0 give 55, which is
    // "11". Digits in a class name also count, and a run too long for an int throws
    // NumberFormatException.
    while (matcher.find()) {
      max = Math.max(max, Integer.parseInt(matcher.group("major")));
    }
    final String classVersion = max == -1
                                ? "<unknown>"
                                : getJavaVersionName(max);

    final Matcher systemVersionMatcher =
      Pattern
        .compile(pattern)
        .matcher(System.getProperty("java.class.version"));
    String systemVersionName = "<unknown>";
    // matches() requires the whole property to have the form "52" or "52.0"; any other form leaves
    // "<unknown>".
    if (systemVersionMatcher.matches()) {
      final int systemVersion = Integer.parseInt(systemVersionMatcher.group("major"));
      systemVersionName = getJavaVersionName(systemVersion);
    }

    return Pair.of(classVersion, systemVersionName);
  }

  /**
   * Returns true if an internal class name points to a class that is part
   * of the JDK.
   * e.g. java.util.Iterable, javax.lang.model.*
   * @param internalName internal class reference
   */
  public static boolean isJdkInternalName(String internalName) {
    // The package prefixes are used as a heuristic to identify
    // if a class is from the jdk library
    return internalName.startsWith("com/oracle/") ||
      internalName.startsWith("com/sun/") ||
      internalName.startsWith("java/") ||
      internalName.startsWith("javax/") ||
      internalName.startsWith("jdk/") ||
      internalName.startsWith("sun/");
  }

  /**
   * Returns true if a class name is a JDK-internal class.
   * e.g. sun.security.provider
   * @param className JDK class name.
   */
  public static boolean isJdkClassName(String className) {
    return className.startsWith("com.sun.") ||
      className.startsWith("sun.") ||
      className.startsWith("jdk.");
  }

  /**
   * Validate and parse any class name.
   *
   * Currently will accept dotted or slashed names.
   * @param classNameStr string including package name
   */
  @Nullable
  public static ClassName parseClassName(String classNameStr) {
    // find() extracts the first match anywhere in the input, so surrounding text is ignored. The
    // dotted form needs at least one package segment, so a bare "Foo" matches no pattern.
    Matcher fullClassName;
    // find and extract any fully-qualified, dotted name, e.g. "org.assertions.Asrt$Inner"
    if ((fullClassName =
      Pattern
        .compile("(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+" +
               "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\$)*" +
               "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*")
        .matcher(classNameStr)
    ).find()) {
      return ClassName.fromQualifiedName(fullClassName.group());
    }
    // find and extract any class descriptor, e.g. "[Lorg/assertions/Asrt$Inner;"
    if ((fullClassName =
      Pattern
        .compile("\\[*L(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*/)+" +
               "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\$)*" +
               "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*;")
        .matcher(classNameStr)
    ).find()) {
      // The brackets are stripped, so "[[Lorg/x/Foo;" gives the element class org.x.Foo, not an
      // array class.
      return ClassName.fromDescriptor(fullClassName.group().replace("[", ""));
    }
    // find and extract any fully-qualified, slashed name, e.g. "org/assertions/Asrt$Inner"
    if ((fullClassName =
      Pattern
        .compile("(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*/)+" +
                   "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\$)*" +
                   "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*")
        .matcher(classNameStr)
    ).find()) {
      // Tried after the descriptor pattern, so that a descriptor's leading "L" and trailing ";"
      // are not kept as part of the name.
      return ClassName.fromQualifiedName(ClassNames.toDottedName(fullClassName.group()));
    }
    // no valid class name found in input
    return null;
  }

  /**
   * Extract method arguments from method descriptor.
   */
  public static String getArgumentsDescriptor(String methodDescriptor) {
    // "(I[J)V" gives "(I[J)". With assertions off, input without ')' gives "" because substring(0,
    // 0) is empty.
    int endOfArgsIx = methodDescriptor.indexOf(')');
    assert endOfArgsIx > 0 : "method descriptor expected, but got '"
      + methodDescriptor + "'";
    return methodDescriptor.substring(0, endOfArgsIx + 1);
  }
}
