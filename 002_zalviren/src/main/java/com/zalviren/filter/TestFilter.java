package com.zalviren.filter;

/**
 * Which generated tests a run keeps: each flag keeps the tests of one kind that would otherwise
 * be dropped. The analysis session makes it from the configuration's keep features.
 */
public final class TestFilter {

  public final boolean keepTestsWithoutAssertions;
  public final boolean keepNonCompilingTests;
  public final boolean keepNondeterministicTests;
  public final boolean keepThrowingTests;
  public final boolean keepTestsWithViolations;

  public TestFilter(
      boolean keepTestsWithoutAssertions,
      boolean keepNonCompilingTests,
      boolean keepNondeterministicTests,
      boolean keepThrowingTests,
      boolean keepTestsWithViolations) {
    this.keepTestsWithoutAssertions = keepTestsWithoutAssertions;
    this.keepNonCompilingTests = keepNonCompilingTests;
    this.keepNondeterministicTests = keepNondeterministicTests;
    this.keepThrowingTests = keepThrowingTests;
    this.keepTestsWithViolations = keepTestsWithViolations;
  }
}
