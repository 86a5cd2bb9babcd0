package com.zalviren.fuzztest.shared.proxy.junit4;

/**
 * A JUnit 4 {@code JUnitCore}.
 */
public interface IJUnitCore {

  /**
   * @param listener a listener made by {@link JUnit4Factories#makeTextListener}
   */
  void addListener(Object listener);

  /**
   * @param request the tests to run
   * @return the result of the run
   */
  IResult run(IRequest request);
}
