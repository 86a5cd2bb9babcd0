package com.zalviren.cover.testrunner;

import com.zalviren.cover.proxy.factory.FactoryLocator;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Runs tests using some test framework, or none.
 */

public abstract class TestRunner {
  /**
   * Bound to the loader from construction; subclasses get their framework factories from it.
   */
  protected final FactoryLocator locator;

  protected TestRunner(ClassLoader loader) {
    locator = FactoryLocator.forClassLoader(loader);
  }

  /**
   * Runs test(s).
   *
   * @param cls        the class holding the test(s)
   * @param methodName name of a test — {@code null} in case of all the class's tests
   * @return failure exceptions resulting from test run.
   */
  public abstract List<Throwable> runTests(Class cls, @Nullable String methodName);
}
