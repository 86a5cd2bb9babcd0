package com.zalviren.fuzztest.shared.proxy.junit4;

import java.io.PrintStream;

/**
 * Creates JUnit 4 objects inside the isolation class loader, so that JUnit is the one on the
 * user's class path. The implementation lives in the isolation jar.
 */
public interface JUnit4Factories {

  /**
   * @return a new JUnit core to run requests with
   */
  IJUnitCore makeJUnitCore();

  /**
   * @param testClass the test class to run
   * @return a request for all tests of the class
   */
  IRequest requestClass(Class<?> testClass);

  /**
   * @param testClass the test class to run
   * @param methodName the test method to run
   * @return a request for the one test method
   */
  IRequest requestMethod(Class<?> testClass, String methodName);

  /**
   * @param out where the listener prints the run's progress and summary
   * @return a JUnit text listener, to be passed to {@link IJUnitCore#addListener(Object)}
   */
  Object makeTextListener(PrintStream out);
}
