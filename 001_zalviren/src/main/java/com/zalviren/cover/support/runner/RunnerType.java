/*
 * Maps each supported runner kind to a factory for its TestRunner. Every constant overrides
 * getRunner and passes the class loader through.
 */
package com.zalviren.cover.support.runner;

/**
 * Enumeration of supported test runner types.
 */
public enum RunnerType {
    /**
     * None means plain reflection, with no test framework.
     */
    None {
        public TestRunner getRunner(final ClassLoader loader) {
            return new DefaultTestRunner(loader);
        }
    },
    JUnit4 {
        public TestRunner getRunner(final ClassLoader loader) {
            return new JUnit4TestRunner(loader);
        }
    },
    JUnit5 {
        public TestRunner getRunner(final ClassLoader loader) {
            return new JUnit5TestRunner(loader);
        }
    };

    public abstract TestRunner getRunner(ClassLoader loader);
}
