package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * The stubbing of a void method by the isolation layer's Mockito ({@code Stubber}, from {@code
 * doThrow}, {@code doNothing}, {@code doCallRealMethod}).
 */
public interface IStubber {
  /**
   * @return the mock, on which the caller then calls the method to stub
   */
  <T> T when(T mock);
}
