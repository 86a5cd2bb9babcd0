package com.zalviren.fuzztest.shared.proxy.junit4;

/**
 * A JUnit 4 {@code Request}: the tests that a run selects.
 */
public interface IRequest {
}
