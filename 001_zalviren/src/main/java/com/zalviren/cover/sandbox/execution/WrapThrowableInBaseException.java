package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exception.ReturnValueOrBaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

public class WrapThrowableInBaseException {

  /**
   * Carry out a callable and catch throwables, wrapping them in a BaseException.
   * The only throwables that it should allow to propagate are ThreadDeath type objects.
   *
   * @param <ReturnType> type of the callable's result
   * @param callable the code to run
   * @param ifNone not used
   * @return the callable's result
   */
  @Nullable
  public static <ReturnType> ReturnType run(
      Callable<ReturnType> callable, @Nullable ReturnType ifNone) {

    // Known failures are converted by handleException; handleThrowable catches whatever still
    // escapes, such as Errors it rethrows or doesn't list.
    ReturnValueOrBaseException<ReturnType> result = handleThrowable(
        () -> WrapExceptionsInBaseException.handleException(callable)
    );
    if (result.exception != null) {
      throw result.exception;
    } else {
      return result.returnValue;
    }
  }

  private static <ReturnType>
  ReturnValueOrBaseException<ReturnType> handleThrowable(
      Callable<ReturnValueOrBaseException<ReturnType>> callable
  ) {

    try {
      return callable.call();
    } catch (ThreadDeath e) {
      // ThreadDeath is rethrown so a stopped worker ends instead of yielding a result.
      throw e; // Allow thread to be terminated.
    } catch (Throwable e) { // NOPMD
      return new ReturnValueOrBaseException<>(
          new BaseException(new UnexpectedMessage(e.toString(), e)));
    }
  }
}
