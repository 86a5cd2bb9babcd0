package com.zalviren.mockito.isolation;

import com.zalviren.fuzztest.shared.proxy.mockito.IAnswer;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;
import com.zalviren.fuzztest.shared.proxy.mockito.IStubber;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;

import java.util.List;

import org.mockito.AdditionalMatchers;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.exceptions.base.MockitoException;
import org.mockito.internal.configuration.plugins.Plugins;
import org.mockito.invocation.Invocation;
import org.mockito.listeners.InvocationListener;
import org.mockito.listeners.MethodInvocationReport;
import org.mockito.plugins.InlineMockMaker;
import org.mockito.stubbing.OngoingStubbing;
import org.mockito.stubbing.Stubber;

/**
 * The Mockito proxy of the isolation jar. This class is loaded by the isolation class loader, whose
 * parent is the user's class loader, so the Mockito it drives is the user's.
 *
 * <p>IsolationProxyFactory makes a new one for each getMockitoProxy call; the recorder is one per
 * isolation loader, so the mocks that any of them makes or listens to report to the recorder that
 * the executor starts and stops, and that a scenario clears.
 */
public final class MockitoProxyImpl implements MockitoProxy {
  private static final Recorder RECORDER = new Recorder();

  @Override
  @SuppressWarnings("deprecation")
  public void initMocks(final Object testInstance) {
    MockitoAnnotations.initMocks(testInstance);
  }

  @Override
  public void ensureInvocationListener(final Object mock, final MockInvocationRecorder recorder) {
    // The mock's handler reads this same list on each call, so a listener added here hears the
    // calls from now on.
    final List<InvocationListener> listeners =
        Mockito.mockingDetails(mock).getMockCreationSettings().getInvocationListeners();
    if (!listeners.contains(recorder)) {
      listeners.add((InvocationListener) recorder);
    }
  }

  @Override
  public MockInvocationRecorder getMockInvocationRecorder() {
    return RECORDER;
  }

  @Override
  public void reset(final Object mock) {
    Mockito.reset(mock);
  }

  @Override
  public <T> T stub(final Class<T> type) {
    return Mockito.mock(type, Mockito.withSettings().invocationListeners(RECORDER));
  }

  @Override
  public <T> IMockedStatic<T> staticStub(final Class<T> type) throws MockStaticException {
    try {
      return new MockedStaticImpl<>(
          type, Mockito.mockStatic(type, Mockito.withSettings().invocationListeners(RECORDER)));
    } catch (MockitoException e) {
      throw new MockStaticException(type.getName(), e);
    }
  }

  @Override
  public <T> IOngoingStubbing<T> when(final T methodCall) {
    return new OngoingStubbingImpl<>(Mockito.when(methodCall));
  }

  @Override
  public IStubber doThrow(final Throwable throwable) {
    return new StubberImpl(Mockito.doThrow(throwable));
  }

  @Override
  public IStubber doNothing() {
    return new StubberImpl(Mockito.doNothing());
  }

  @Override
  public IStubber doCallRealMethod() {
    return new StubberImpl(Mockito.doCallRealMethod());
  }

  @Override
  public <T> T eq(final T value) {
    return ArgumentMatchers.eq(value);
  }

  @Override
  public <T> T any() {
    return ArgumentMatchers.any();
  }

  @Override
  public int anyInt() {
    return ArgumentMatchers.anyInt();
  }

  @Override
  public long anyLong() {
    return ArgumentMatchers.anyLong();
  }

  @Override
  public short anyShort() {
    return ArgumentMatchers.anyShort();
  }

  @Override
  public float anyFloat() {
    return ArgumentMatchers.anyFloat();
  }

  @Override
  public double anyDouble() {
    return ArgumentMatchers.anyDouble();
  }

  @Override
  public boolean anyBoolean() {
    return ArgumentMatchers.anyBoolean();
  }

  @Override
  public byte anyByte() {
    return ArgumentMatchers.anyByte();
  }

  @Override
  public char anyChar() {
    return ArgumentMatchers.anyChar();
  }

  @Override
  public <T> T isA(final Class<T> type) {
    return ArgumentMatchers.isA(type);
  }

  @Override
  public <T> T isNull() {
    return ArgumentMatchers.isNull();
  }

  @Override
  public <T> T or(final T first, final T second) {
    return AdditionalMatchers.or(first, second);
  }

  @Override
  public boolean isInlineMockMakerLoaded() {
    return Plugins.getMockMaker() instanceof InlineMockMaker;
  }

  /**
   * Hears every call on the mocks it listens to and, while recording, adds it to the invocations:
   * a call that a stubbing answered counts as stubbed. A static mock's calls come with its class as
   * the mock, as the callers look them up.
   */
  private static final class Recorder implements MockInvocationRecorder, InvocationListener {
    private final MockMethodInvocations invocations = new MockMethodInvocations();
    private volatile boolean recording;

    @Override
    public void startRecording() {
      recording = true;
    }

    @Override
    public void stopRecording() {
      recording = false;
    }

    @Override
    public MockMethodInvocations getMockMethodInvocations() {
      return invocations;
    }

    @Override
    public void reportInvocation(final MethodInvocationReport report) {
      if (recording) {
        final Invocation invocation = (Invocation) report.getInvocation();
        invocations.addInvocation(invocation.getMock(), invocation.getMethod(),
            report.getLocationOfStubbing() != null, invocation.getArguments());
      }
    }
  }

  /**
   * Wraps a {@link MockedStatic} with the class it mocks.
   */
  private static final class MockedStaticImpl<T> implements IMockedStatic<T> {
    private final Class<T> type;
    private final MockedStatic<T> mocked;

    MockedStaticImpl(final Class<T> type, final MockedStatic<T> mocked) {
      this.type = type;
      this.mocked = mocked;
    }

    @Override
    public <S> IOngoingStubbing<S> when(final IVerification verification)
        throws MockStaticException {
      try {
        return new OngoingStubbingImpl<>(mocked.<S>when(verification::apply));
      } catch (MockitoException e) {
        throw new MockStaticException(type.getName(), e);
      }
    }

    @Override
    public Class<T> getMockedClass() {
      return type;
    }

    @Override
    public void close() {
      mocked.close();
    }
  }

  /**
   * Wraps an {@link OngoingStubbing}.
   */
  private static final class OngoingStubbingImpl<T> implements IOngoingStubbing<T> {
    private final OngoingStubbing<T> stubbing;

    OngoingStubbingImpl(final OngoingStubbing<T> stubbing) {
      this.stubbing = stubbing;
    }

    @Override
    public IOngoingStubbing<T> thenReturn(final T value) {
      return new OngoingStubbingImpl<>(stubbing.thenReturn(value));
    }

    @Override
    public IOngoingStubbing<T> thenThrow(final Throwable throwable) {
      return new OngoingStubbingImpl<>(stubbing.thenThrow(throwable));
    }

    @Override
    public IOngoingStubbing<T> thenThrow(final Class<? extends Throwable> throwableType) {
      return new OngoingStubbingImpl<>(stubbing.thenThrow(throwableType));
    }

    @Override
    public IOngoingStubbing<T> thenAnswer(final IAnswer answer) {
      return new OngoingStubbingImpl<>(
          stubbing.thenAnswer(invocation -> answer.answer(invocation::getArguments)));
    }
  }

  /**
   * Wraps a {@link Stubber}.
   */
  private static final class StubberImpl implements IStubber {
    private final Stubber stubber;

    StubberImpl(final Stubber stubber) {
      this.stubber = stubber;
    }

    @Override
    public <T> T when(final T mock) {
      return stubber.when(mock);
    }
  }
}
