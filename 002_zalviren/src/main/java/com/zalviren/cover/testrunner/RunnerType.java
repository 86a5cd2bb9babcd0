/*
 * Maps each runner kind to a new TestRunner bound to the given class loader; None selects the
 * reflective runner, which uses no test framework.
 */
package com.zalviren.cover.testrunner;

/**
 * Available test-runners.
 */
public enum RunnerType {
  None {
    @Override
    public final TestRunner getRunner(ClassLoader loader) {
      return new ReflectiveTestRunner(loader);
    }
  }, JUnit4 {
    @Override
    public final TestRunner getRunner(ClassLoader loader) {
      return new JUnit4TestRunner(loader);
    }
  }, JUnit5 {
    @Override
    public final TestRunner getRunner(ClassLoader loader) {
      return new JUnit5TestRunner(loader);
    }
  };

  public abstract TestRunner getRunner(ClassLoader loader);
}
