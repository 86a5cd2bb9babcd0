package com.zalviren.cover.api;

import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.testframework.TestFramework;

import java.util.List;

/**
 * Settings of one analysis: the project systems (build projects) to analyse, whether coverage
 * is collected before generation, and how tests are generated.
 */
public class Analysis {

  /** Whether generated tests may mock static methods. */
  public boolean mockStatics;

  /** Whether generated tests carry assertions. */
  public boolean generateAssertions;

  /** The JUnit version the tests are written for. */
  public Settings testFramework;

  /** Whether a thrown exception becomes the test's expected exception. */
  public boolean generateExpectedExceptions;

  /** Whether void methods may be mocked. */
  public boolean mockVoids;

  /** Whether classes of the code under test may be mocked. */
  public boolean mockRealClasses;

  /** Whether tests may reach package-private members. */
  public boolean packagePrivate;

  /** Whether generated tests are run to check them. */
  public boolean verifyTests;

  /** The test framework the tests are written for, with its Mockito version. */
  public TestFramework testFrameworkConfig;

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
