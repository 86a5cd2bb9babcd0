package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code DiscoverySelector}: a class or a method to discover tests in.
 */
public interface IDiscoverySelector {
}
