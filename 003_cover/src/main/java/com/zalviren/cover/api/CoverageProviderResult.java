package com.zalviren.cover.api;

import java.util.Map;

/**
 * Existing coverage of the project, keyed by the name of what is covered.
 */
public class CoverageProviderResult {

  public final Map<String, ?> coverage;

  public CoverageProviderResult(Map<String, ?> coverage) {
    this.coverage = coverage;
  }
}
