package com.zalviren.cover.commons.reflect;

/**
 * A method (or constructor) of a class, as the plug-in and client side name it: a
 * {@link MethodSignature} with factories that give a Member.
 */
public class Member extends MethodSignature {

  protected Member(String className, String methodName, String descriptor) {
    super(className, methodName, descriptor);
  }

  /** The method named methodName with the given descriptor in the class className. */
  public static Member of(String className, String methodName, String descriptor) {
    return new Member(className, methodName, descriptor);
  }

  /** Reads the "package.Class.method:descriptor" form that {@link MethodSignature#parse} reads. */
  public static Member parse(String signatureSpec) {
    MethodSignature signature = MethodSignature.parse(signatureSpec);
    return new Member(signature.className, signature.methodName, signature.descriptor);
  }
}
