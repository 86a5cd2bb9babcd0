package com.zalviren.cover.commons.reflect;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The methods of one class that tests are written for, as the plug-in and client side name them:
 * the {@link MethodGroup} of {@link Member}s. A class named without methods stands for the class
 * as a whole.
 */
public final class ClassUnderTest {
  private final String className;
  private final List<Member> methods;

  /** A group of methods that all belong to the class of the first one. */
  public ClassUnderTest(final List<Member> methods) {
    assert !methods.isEmpty() : "a class under test needs a class name or a method";
    this.className = methods.get(0).className;
    this.methods = methods;
    assert methods.stream().allMatch(m -> m.className.equals(className))
        : "all methods of a class under test must belong to the same class";
  }

  public ClassUnderTest(final Member method) {
    this.className = method.className;
    this.methods = Collections.singletonList(method);
  }

  /** The class as a whole, with no particular methods. */
  public ClassUnderTest(final String className) {
    this.className = className;
    this.methods = Collections.emptyList();
  }

  public String getClassName() {
    return className;
  }

  public List<Member> getMethods() {
    return methods;
  }

  public String getPackage() {
    return ClassNames.getPackageName(className);
  }

  /** The first method; throws IndexOutOfBoundsException for a class named without methods. */
  public Member getRepresentativeMethod() {
    return methods.get(0);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ClassUnderTest)) {
      return false;
    }
    ClassUnderTest that = (ClassUnderTest) obj;
    return className.equals(that.className) && methods.equals(that.methods);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, methods);
  }

  @Override
  public String toString() {
    return methods.isEmpty() ? className : MethodSignature.describeAll(methods);
  }
}
