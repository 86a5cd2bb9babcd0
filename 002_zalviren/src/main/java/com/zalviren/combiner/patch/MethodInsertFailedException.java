package com.zalviren.combiner.patch;

/**
 * A generated test method could not be inserted into its test file.
 */
public class MethodInsertFailedException extends RuntimeException {

  private final String methodName;
  private final String detail;

  /**
   * @param methodName the name of the test method that was not inserted
   * @param detail why it was not inserted
   */
  public MethodInsertFailedException(String methodName, String detail) {
    super(methodName + ": " + detail);
    this.methodName = methodName;
    this.detail = detail;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getDetail() {
    return detail;
  }
}
