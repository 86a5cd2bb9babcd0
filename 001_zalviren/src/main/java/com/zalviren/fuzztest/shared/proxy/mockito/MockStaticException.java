package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * Mockito failed to create a static mock of a class. Keeps the name of the class and, as its
 * cause, what Mockito threw.
 */
public class MockStaticException extends Exception {
  private final String className;

  /**
   * Constructs a new {@code MockStaticException}.
   *
   * @param className the name of the class that could not be mocked statically
   * @param cause what Mockito threw
   */
  public MockStaticException(String className, Throwable cause) {
    super("Could not create a static mock of " + className, cause);
    this.className = className;
  }

  public String getClassName() {
    return className;
  }
}
