package com.zalviren.cover.results;

import com.zalviren.combiner.result.GeneratedResult;

import java.util.Map;

/**
 * A generated test combined into its test class: the class's source, or why combining failed.
 */
public final class TestClassResult {

  private final String testClassName;

  private final String methodName;

  private final Map<String, String> metadata;

  private final GeneratedResult result;

  /**
   * @param testClassName qualified name of the test class
   * @param methodName qualified name of the method under test
   * @param metadata the generated test's metadata
   * @param result the combined source or the error
   */
  public TestClassResult(
      String testClassName,
      String methodName,
      Map<String, String> metadata,
      GeneratedResult result) {
    this.testClassName = testClassName;
    this.methodName = methodName;
    this.metadata = metadata;
    this.result = result;
  }

  public String getTestClassName() {
    return testClassName;
  }

  public String getMethodName() {
    return methodName;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  /**
   * The source of the test class with the test in it; null when combining failed.
   */
  public String getSource() {
    return result.getSource();
  }

  /**
   * Why combining failed; null when it succeeded.
   */
  public Throwable getError() {
    return result.getError();
  }
}
