package com.zalviren.fuzztest.shared.proxy.mockito;

/** What a stubbed call answers, computed from the call ({@code Answer}). */
@FunctionalInterface
public interface IAnswer {
  Object answer(IInvocationOnMock invocation) throws Throwable;
}
