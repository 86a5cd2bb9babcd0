/*
 * Classifies a member from its name and JVM descriptor as class initializer, constructor, method
 * or field; kinds print in lower case.
 */
package com.zalviren.cover.ris.runtime;

public enum MemberKind {
  CLINIT,
  CTOR,
  METHOD,
  FIELD;

  public static MemberKind of(String methodName, String descriptor) {
    // Only method descriptors start with '(', e.g. "(I)V" as against the field descriptor "I"; an
    // empty descriptor throws from charAt.
    if (descriptor.charAt(0) != '(') {
      return FIELD;
    }
    if ("<clinit>".equals(methodName)) {
      return CLINIT;
    }
    if ("<init>".equals(methodName)) {
      return CTOR;
    }
    return METHOD;
  }

  public final boolean isField() {
    return this == FIELD;
  }

  public final boolean isExecutable() {
    return !isField();
  }

  @Override
  public final String toString() {
    return super.toString().toLowerCase();
  }
}
