package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code TestEngine}, such as Jupiter or Vintage.
 */
public interface ITestEngine {
}
