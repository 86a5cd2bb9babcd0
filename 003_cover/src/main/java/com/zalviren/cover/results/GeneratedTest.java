package com.zalviren.cover.results;

import com.zalviren.tir2jdt.JdtTestGenerator;

import java.util.Map;

/**
 * A test generated for one method under test, before it is combined into its test class.
 */
public final class GeneratedTest {

  private final String className;

  private final String signature;

  private final JdtTestGenerator testGenerator;

  private final Map<String, String> metadata;

  /**
   * @param className qualified name of the class under test
   * @param signature the method under test
   * @param testGenerator builds the test; null when none could be made
   * @param metadata what is known about the test, passed on with its result
   */
  public GeneratedTest(
      String className,
      String signature,
      JdtTestGenerator testGenerator,
      Map<String, String> metadata) {
    this.className = className;
    this.signature = signature;
    this.testGenerator = testGenerator;
    this.metadata = metadata;
  }

  public String getClassName() {
    return className;
  }

  public String getSignature() {
    return signature;
  }

  public JdtTestGenerator getTestGenerator() {
    return testGenerator;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }
}
