/*
 * A MockMethodInvocations whose every query reports nothing, whatever object or method is passed:
 * no mocked objects, no stubbed method counts, no unstubbed calls and no observed arguments. The
 * empty collections come from Collections, so they are immutable and callers cannot add to them.
 */
package com.zalviren.tir.mocking2;

import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link MockMethodInvocations} that always reports no invocations.
 */
public final class EmptyMockInvocations extends MockMethodInvocations {
  @Override
  public final Set<Object> getMockedObjects() {
    return Collections.emptySet();
  }

  @Override
  public final Map<Method, Long> getStubbedMethodCountsFor(Object mockedObject) {
    return Collections.emptyMap();
  }

  @Override
  public final List<Method> getMethodsInvokedOnlyUnstubbedFor(Object mockedObject) {
    return Collections.emptyList();
  }

  @Override
  public final List<List<Object>> getObservedArgumentsForMockedMethod(
      Object mockedObject, Method method) {
    return Collections.emptyList();
  }
}
