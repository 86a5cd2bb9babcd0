/*
 * Applies a stub action to an ongoing stubbing of a method that returns a value, picking the then
 * call by action kind. Return and throw map directly, and do nothing answers null. A key answer
 * installs an answer that adds a map from id to the key to the key list of the call's second
 * argument, then returns 1. Calling the real method is not supported and throws.
 */
package com.zalviren.tir.mocking2;

import com.zalviren.fuzztest.shared.proxy.mockito.IAnswer;
import com.zalviren.fuzztest.shared.proxy.mockito.IInvocationOnMock;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Handle stubbings on non-void calls using the {@link IOngoingStubbing}
 * API.
 */
public final class NonVoidStubber implements StubActionVisitor<Object, Object> {
  private final IOngoingStubbing stubbing;

  public NonVoidStubber(IOngoingStubbing stubbing) {
    this.stubbing = stubbing;
  }

  private IOngoingStubbing stubWithKeyAnswer(KeyAnswerAction<Object> action) {
    try {
      final Class<?> keyHolderClass = action.getKeyHolderClass();
      if (keyHolderClass == null) {
        throw new IllegalStateException("No key holder class");
      }
    // getKeyList is looked up once, when the stub is set up. A key holder class without a public
    // no-argument getKeyList therefore fails here as IllegalStateException, not at call time.
    final Method getKeyList = keyHolderClass.getMethod("getKeyList");
      return stubbing.thenAnswer(
          new IAnswer() {
            @Override
            public final Object answer(IInvocationOnMock invocation) {
              try {
                // The key holder must be the second argument of the stubbed call. A call with
                // fewer than two arguments throws ArrayIndexOutOfBoundsException, which is
                // rethrown as is.
                final Object keyHolder = invocation.getArguments()[1];
                final List<Object> keys = (List<Object>) getKeyList.invoke(keyHolder);
                final Map<String, Object> keyEntry =
                    Collections.singletonMap("id", action.key);

                keys.add(keyEntry);
                return 1;
              } catch (Throwable thrown) {
                // Any failure, including a checked reflection exception, is rethrown unchanged
                // instead of being wrapped.
                throw sneakyThrow(thrown);
              }
            }

            // Rethrows any exception unchanged without declaring it.
            @SuppressWarnings("unchecked")
            private <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
              throw (X) thrown;
            }
          });
    } catch (NoSuchMethodException any) {
      throw new IllegalStateException("Unable to create Answer object.", any);
    }
  }

  @Override
  public final Object visitAnswer(KeyAnswerAction<Object> action) {
    return stubWithKeyAnswer(action);
  }

  @Override
  public final Object visitThrow(ThrowAction<Object> action) {
    return this.stubbing.thenThrow((Throwable) action.throwable);
  }

  @Override
  public final Object visitReturn(ReturnValueAction<Object> action) {
    return this.stubbing.thenReturn(action.value);
  }

  @Override
  public final Object visitDoNothing(DoNothingAction<Object> action) {
    return this.stubbing.thenAnswer(invocation -> null);
  }

  @Override
  public final Object visitCallRealMethod(CallRealMethodAction<Object> action) {
    throw new UnsupportedOperationException(
        "Reflective visitor: mocking a method to call the real method is not supported yet");
  }
}
