package com.zalviren.fuzztest.shared.proxy.mockito;

/** A call on a mock, as its answer sees it ({@code InvocationOnMock}). */
public interface IInvocationOnMock {
  Object[] getArguments();
}
