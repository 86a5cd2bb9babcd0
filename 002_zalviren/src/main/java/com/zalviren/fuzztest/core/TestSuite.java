package com.zalviren.fuzztest.core;

import com.zalviren.cover.agent.coverage.EdgeCoverage;

/** A suite of generated tests, with the edge coverage its run reached. */
public final class TestSuite {

  /** Edges reached by running the suite */
  public final EdgeCoverage coverage;

  /**
   * @param coverage edges reached by running the suite
   */
  public TestSuite(EdgeCoverage coverage) {
    this.coverage = coverage;
  }
}
