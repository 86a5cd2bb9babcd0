package com.zalviren.naming;

/**
 * Names a class, or a method of it, in the form {@code a.b.C.method:(descriptor)}; a name without
 * ':' names just the class.
 */
public final class MethodKey {

  private final String className;
  private final String methodName;
  private final String descriptor;

  public MethodKey(String className, String methodName, String descriptor) {
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
  }

  /**
   * "a.b.C.m:(I)V" gives class "a.b.C", method "m" and descriptor "(I)V"; "a.b.C" gives the class
   * with empty method and descriptor.
   */
  public static MethodKey parse(String key) {
    int colon = key.indexOf(':');
    if (colon == -1) {
      return new MethodKey(key, "", "");
    }
    String qualifiedMethod = key.substring(0, colon);
    int dot = qualifiedMethod.lastIndexOf('.');
    if (dot == -1) {
      throw new IllegalArgumentException("No class name in method key " + key);
    }
    return new MethodKey(qualifiedMethod.substring(0, dot), qualifiedMethod.substring(dot + 1),
        key.substring(colon + 1));
  }

  public String getClassName() {
    return className;
  }

  /**
   * The key in the form {@link #parse} reads: "a.b.C.m:(I)V", or "a.b.C" for a class.
   */
  public String getSignature() {
    return methodName.isEmpty() ? className : className + "." + methodName + ":" + descriptor;
  }
}
