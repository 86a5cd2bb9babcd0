package com.zalviren.fuzztest.shared.proxy.mockito;

import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;

/**
 * Mockito as created in the isolation class loader, over the Mockito on the user's class path.
 * {@code IsolationProxyFactory.getMockitoProxy()} hands it out; its members come with the Mockito
 * side of the isolation layer.
 */
public interface MockitoProxy {

  /**
   * Creates the mocks of the {@code @Mock} fields of the instance and injects them into its
   * {@code @InjectMocks} fields.
   */
  void initMocks(Object testInstance);

  /**
   * Adds the recorder as invocation listener of the mock, unless the mock has it already.
   */
  void ensureInvocationListener(Object mock, MockInvocationRecorder recorder);

  /**
   * @return the recorder of the invocations on the mocks made by this Mockito
   */
  MockInvocationRecorder getMockInvocationRecorder();

  /**
   * Forgets the stubbing and the recorded invocations of the mock.
   */
  void reset(Object mock);

  /** Makes a mock of the class ({@code mock}). */
  <T> T stub(Class<T> type);

  /**
   * Makes a static mock of the class ({@code mockStatic}); the caller closes it.
   *
   * @throws MockStaticException if Mockito cannot mock the class statically
   */
  <T> IMockedStatic<T> staticStub(Class<T> type) throws MockStaticException;

  /** Starts stubbing the call just made on a mock ({@code when}). */
  <T> IOngoingStubbing<T> when(T methodCall);

  IStubber doThrow(Throwable throwable);

  IStubber doNothing();

  IStubber doCallRealMethod();

  /** Argument matchers, given in place of the arguments of the call being stubbed. */
  <T> T eq(T value);

  <T> T any();

  int anyInt();

  long anyLong();

  short anyShort();

  float anyFloat();

  double anyDouble();

  boolean anyBoolean();

  byte anyByte();

  char anyChar();

  <T> T isA(Class<T> type);

  <T> T isNull();

  <T> T or(T first, T second);

  /** Whether Mockito's inline mock maker (which static mocking needs) is the one loaded. */
  boolean isInlineMockMakerLoaded();
}
