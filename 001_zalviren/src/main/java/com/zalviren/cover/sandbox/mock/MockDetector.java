package com.zalviren.cover.sandbox.mock;

/** Tells the mocks that Mockito made in the user's class loader from the other objects. */
public final class MockDetector {
  /** The interface that Mockito's inline and subclass mock makers give every mock they make. */
  private static final String MOCK_ACCESS = "org.mockito.internal.creation.bytebuddy.MockAccess";

  private MockDetector() {}

  /** Whether the object is a mock; false where the class loader has no Mockito. */
  public static boolean isMockInstance(ClassLoader classLoader, Object object) {
    try {
      return Class.forName(MOCK_ACCESS, false, classLoader).isInstance(object);
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
