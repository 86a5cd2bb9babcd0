package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * A stubbing started by {@code when(call)} of the isolation layer's Mockito ({@code
 * OngoingStubbing}); each answer given here answers the next call, the last one all later calls.
 *
 * @param <T> the stubbed method's return type
 */
public interface IOngoingStubbing<T> {
  IOngoingStubbing<T> thenReturn(T value);

  IOngoingStubbing<T> thenThrow(Throwable throwable);

  IOngoingStubbing<T> thenThrow(Class<? extends Throwable> throwableType);

  IOngoingStubbing<T> thenAnswer(IAnswer answer);
}
