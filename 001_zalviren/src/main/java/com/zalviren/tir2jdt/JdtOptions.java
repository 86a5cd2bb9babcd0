package com.zalviren.tir2jdt;

/**
 * Options for translating a TIR test to Java with {@link JdtTestGenerator}.
 */
public class JdtOptions {

  /** Whether the test may reach package-private members of the code under test. */
  public boolean packagePrivate;

  /** Whether assertions are generated. */
  public boolean generateAssertions;

  /** Whether a thrown exception becomes the test's expected exception. */
  public boolean generateExpectedExceptions;

  /** Whether classes of the code under test are left unmocked. */
  public boolean skipRealClassMocks;

  /** Whether void methods are left unmocked. */
  public boolean skipVoidMocks;
}
