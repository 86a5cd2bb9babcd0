package com.zalviren.cover.api;

import java.util.List;

/**
 * Settings of one analysis: the project systems (build projects) to analyse and whether coverage
 * is collected before generation.
 */
public class Analysis {

  /**
   * When false, preparation skips the coverage provider and reports empty coverage.
   */
  public boolean coverageEnabled;

  private final List<?> projectSystems;

  public Analysis(List<?> projectSystems, boolean coverageEnabled) {
    this.projectSystems = projectSystems;
    this.coverageEnabled = coverageEnabled;
  }

  /**
   * The project systems to analyse; null or empty means there is nothing to analyse.
   */
  public List<?> getProjectSystems() {
    return projectSystems;
  }
}
