/*
 * Holds a class name, prints it as a class literal and compares by name alone.
 */
package com.zalviren.cover.ris.invocation;

import java.util.Objects;

public class ClassValue implements MemberOrigin {

  public final String className;

  public ClassValue(String className) {
    this.className = className;
  }

  @Override
  public String describe() {
    return this.toString();
  }

  @Override
  public String toString() {
    String result = className + ".class";

    // The last dot at index 9 means the class sits directly in java.lang: "java.lang.String"
    // prints "String.class", while "java.lang.reflect.Method" keeps its package.
    if (className.startsWith("java.lang.") && className.lastIndexOf('.') == 9) {
      result = result.substring(10);
    }

    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClassValue that = (ClassValue) o;
    return className.equals(that.className);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className);
  }
}
