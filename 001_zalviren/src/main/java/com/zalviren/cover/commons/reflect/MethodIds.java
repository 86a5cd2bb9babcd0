package com.zalviren.cover.commons.reflect;

/**
 * Reads method ids, the "package.Class.method:descriptor" text that {@link Member#toMethodId()}
 * writes (and method links carry).
 */
public final class MethodIds {

  private MethodIds() {}

  /**
   * The class part of a method id, e.g. "a.b.C" for "a.b.C.m:(I)V".
   *
   * @throws IllegalArgumentException if the text is not a method id
   */
  public static String getClassName(String methodId) {
    return MethodSignature.parse(methodId).className;
  }
}
