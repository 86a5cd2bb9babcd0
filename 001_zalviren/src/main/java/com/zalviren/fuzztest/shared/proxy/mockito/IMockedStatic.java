package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * A static mock of a class made by the isolation layer's Mockito ({@code MockedStatic}): its static
 * methods answer as stubbed until it is closed.
 *
 * @param <T> the mocked class
 */
public interface IMockedStatic<T> extends AutoCloseable {

  /** A call of a static method of the mocked class, made while stubbing it. */
  @FunctionalInterface
  interface IVerification {
    void apply() throws Throwable;
  }

  /**
   * Starts stubbing the static method that the verification calls.
   *
   * @throws MockStaticException if Mockito cannot stub the static method
   */
  <S> IOngoingStubbing<S> when(IVerification verification) throws MockStaticException;

  /** @return the class whose static methods this mock answers */
  Class<T> getMockedClass();

  /** Ends the static mock: the class's static methods run for real again. */
  @Override
  void close();
}
