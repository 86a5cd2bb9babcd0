package com.zalviren.cover.commons.reflect;

import java.util.Objects;

/**
 * Identifies a method by its class name, method name and descriptor, for use as a map key.
 */
public final class MemberKey {
  public final String className;
  public final String methodName;
  public final String methodDesc;

  public MemberKey(String className, String methodName, String methodDesc) {
    this.className = className;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MemberKey)) {
      return false;
    }
    MemberKey that = (MemberKey) o;
    return Objects.equals(className, that.className)
        && Objects.equals(methodName, that.methodName)
        && Objects.equals(methodDesc, that.methodDesc);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, methodName, methodDesc);
  }

  @Override
  public String toString() {
    return className + "." + methodName + methodDesc;
  }
}
