/*
 * Returns its argument unchanged, whatever its type.
 */
package com.zalviren.assertion.generator.core;

public class FakeClassUnderTest {
  public static <T> T act(T returnValue) {
    return returnValue;
  }
}
