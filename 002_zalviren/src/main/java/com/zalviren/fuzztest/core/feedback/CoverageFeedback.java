package com.zalviren.fuzztest.core.feedback;

import com.zalviren.fuzztest.core.TestSuite;

/** Tells whether a suite reached coverage not recorded before, and records what suites reached. */
public interface CoverageFeedback {

  /**
   * @param suite a suite that has run
   * @return whether the suite reached edges not recorded yet
   */
  boolean hasNewCoverage(TestSuite suite);

  /** @return whether nothing has been recorded yet */
  boolean isEmpty();

  /**
   * Records the edges the suite reached.
   *
   * @param suite a suite that has run
   */
  void record(TestSuite suite);
}
