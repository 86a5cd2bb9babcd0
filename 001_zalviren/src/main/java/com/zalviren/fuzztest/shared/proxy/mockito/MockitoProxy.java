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
}
