package com.zalviren.assertion.generator.core;

/** Trichotomy of object kinds. */
public enum AssertionSubjectKind {
  /** Object is the return value of the invocation. */
  FOR_RETURN_VALUE,
  /** Object is an argument to the invocation. */
  FOR_ARGUMENT,
  /** Object is tied to the this of the invocation. */
  FOR_THIS
}
