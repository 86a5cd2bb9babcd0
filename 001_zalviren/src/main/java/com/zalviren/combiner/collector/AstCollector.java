package com.zalviren.combiner.collector;

import com.zalviren.combiner.testcase.TestCaseFactory;

import java.util.Map;

/**
 * Gathers generated test cases into the test classes they belong to.
 *
 * @param <T> the kind of node the collector orders (test methods)
 */
public interface AstCollector<T> {

  /**
   * Combines the test case that factory builds into the test class it declares.
   *
   * @param methodName qualified name of the method under test
   * @param factory builds the test case into the unit of the test class
   * @return the source of the test class with the test case combined in
   */
  String collect(String methodName, TestCaseFactory factory);

  /**
   * The source of each test class collected into, by qualified class name.
   */
  Map<String, String> getSources();
}
