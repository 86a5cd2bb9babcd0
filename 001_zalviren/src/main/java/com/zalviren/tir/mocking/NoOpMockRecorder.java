/*
 * Mock invocation recorder whose start and stop calls do nothing; each request for recorded
 * invocations returns a new empty collection.
 */
package com.zalviren.tir.mocking;

import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.mocking2.EmptyMockInvocations;

public final class NoOpMockRecorder implements MockInvocationRecorder {
  @Override
  public void startRecording() {}

  @Override
  public void stopRecording() {}

  @Override
  public MockMethodInvocations getMockMethodInvocations() {
    return new EmptyMockInvocations();
  }
}
