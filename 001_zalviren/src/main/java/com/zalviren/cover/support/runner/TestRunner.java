package com.zalviren.cover.support.runner;

import java.util.List;

import com.zalviren.cover.isolation.IsolationProxyFactory;

/**
 * Abstract class for test runners
 */
public abstract class TestRunner {
    /**
     * Runs the test method testMethod in the test class and returns the failures found
     */
    public abstract List<Throwable> runTest(Class testClass, String testMethod);

    /**
     * The name of this runner
     */
    public abstract String getName();

    /**
     * The isolation proxy factory to call into the isolated side.
     */
    protected final IsolationProxyFactory agent;

    protected TestRunner(ClassLoader loader) {
        // Bound once at construction. Subclasses create their JUnit objects through this factory
        // for the given loader.
        this.agent = IsolationProxyFactory.forLoader(loader);
    }
}
