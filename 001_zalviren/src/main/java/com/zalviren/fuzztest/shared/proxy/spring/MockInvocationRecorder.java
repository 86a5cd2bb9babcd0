package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * Records the invocations on mocks between {@link #startRecording()} and {@link #stopRecording()}.
 */
public interface MockInvocationRecorder {

  void startRecording();

  void stopRecording();

  /**
   * @return the invocations recorded so far
   */
  MockMethodInvocations getMockMethodInvocations();
}
