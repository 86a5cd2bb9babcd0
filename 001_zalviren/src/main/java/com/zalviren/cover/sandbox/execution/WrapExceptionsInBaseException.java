/*
 * Runs a callable and turns whatever it throws into one result type. handleException catches each
 * failure kind and maps it to a diagnostic BaseException or message inside a
 * ReturnValueOrBaseException, and run unwraps that holder by rethrowing the exception or returning
 * the value. Class-loading failures are diagnosed against the security manager's recorded
 * violations. An ExecutionException is judged by its cause. Errors that no clause catches
 * propagate to the caller unchanged.
 */
package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassLoadException;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.errors.DebugException;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exception.ReturnValueOrBaseException;
import com.zalviren.cover.logging.ExceptionLogger;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.OutOfMemoryMessage;
import com.zalviren.cover.message.environment.UnsupportedClassVersionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class WrapExceptionsInBaseException {

  private static final Logger logger =
      LogSupport.getLogger(WrapExceptionsInBaseException.class);

  /**
   * Carry out a callable and catch any exceptions, wrapping them in a BaseException.
   *
   * @param <ReturnType> type of the callable's result
   * @param callable the code to run
   * @param ifNone not used
   * @return the callable's result
   */
  public static <ReturnType> ReturnType run(
      Callable<ReturnType> callable, ReturnType ifNone) {

    // ifNone plays no part; a null returned by the callable is passed back as-is.
    ReturnValueOrBaseException<ReturnType> result = handleException(callable);
    if (result.exception != null) {
      // This compiles without a throws clause, so the held exception is unchecked; callers see the
      // diagnosed failure rather than the original throwable.
      throw result.exception;
    } else {
      return result.returnValue;
    }
  }

  @SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.AvoidCatchingGenericException",
      "PMD.AvoidCatchingThrowable", "PMD.CyclomaticComplexity"})
  static <ReturnType>
  ReturnValueOrBaseException<ReturnType> handleException(Callable<ReturnType> callable) {
    try {
      // Catch clauses are tried in order, so an exception matching several types is handled by the
      // first that fits.
      return new ReturnValueOrBaseException<>(callable.call());
    } catch (BaseException e) {
      // A class-loading BaseException gets its stack trace logged, but it is otherwise passed on
      // unchanged.
      if (e.getBaseMessage() instanceof ClassLoadingMessage) {
        logStackTraceForClassLoadingFailure(e);
      }
      return new ReturnValueOrBaseException<>(e);

    } catch (TimeoutException e) {
      // The timeout message is expected to hold seconds as a number; "1.23456" parses and formats
      // with "#.###" to "1.235", and "2.0" becomes "2".
      String roundedSeconds = e.getMessage();
      try {
        roundedSeconds = new DecimalFormat("#.###").format(
            Float.parseFloat(e.getMessage()));
      } catch (NumberFormatException ex) {
        // A non-numeric message such as "abc" is kept as the seconds text.
        MessageFormat.format(
            "Exception parsing seconds string ''{0}'' as number. "
                + "Passing as-is. {1}",
            e.getMessage(),
            ex);
      }
      return new ReturnValueOrBaseException<>(new TimeoutInArrangeOrActSectionMessage(
          roundedSeconds));

    } catch (ForbiddenByPolicyException e) {
      // A policy violation is reported through the exception's cause, not through the exception
      // itself.
      return new ReturnValueOrBaseException<>(e.getCause());

    } catch (TypeNotPresentException | NoClassDefFoundError | ClassNotFoundException
        | ClassLoadException e) {
      // Diagnosis receives the failure together with the violations the security manager has
      // recorded so far.
      logStackTraceForClassLoadingFailure(e);
      return new ReturnValueOrBaseException<>(
          LimitationExceptionUtil.diagnoseClassLoadingException(e,
              UserCodeSecurityManager.INSTANCE.getViolations()));

    } catch (UnsupportedClassVersionError e) {
      // The pair's second element is passed before its first, so the message receives the two
      // versions in reverse pair order.
      final Pair<String, String> compileAndRuntimeVersions =
          ClassNames.getClassVersions(e);
      return new ReturnValueOrBaseException<>(new BaseException(
          new UnsupportedClassVersionMessage(compileAndRuntimeVersions.second,
              compileAndRuntimeVersions.first,
              Collections.singletonList(e.getMessage()))));

    } catch (ExceptionInInitializerError e) {
      return new ReturnValueOrBaseException<>(
          LimitationExceptionUtil.diagnoseExceptionInInitializerError(e));

    } catch (DebugException e) {
      e.getDebugMessage();
      return new ReturnValueOrBaseException<>(new NonDeterministicMethodMessage(e));

    } catch (ReflectionException e) {
      Throwable cause = e.getCause();
      // A reflection failure caused by a missing class is diagnosed like a direct class-loading
      // failure, but the wrapper is what gets passed.
      if (cause instanceof TypeNotPresentException || cause instanceof NoClassDefFoundError
          || cause instanceof ClassNotFoundException) {
        return new ReturnValueOrBaseException<>(
            LimitationExceptionUtil.diagnoseClassLoadingException(e,
                UserCodeSecurityManager.INSTANCE.getViolations()));
      }
      // Any other reflection failure becomes unexpected and carries the cause, not the wrapper.
      return new ReturnValueOrBaseException<>(
          new BaseException(new UnexpectedMessage(cause.toString(), cause)));

    } catch (ExecutionException e) {    // NOPMD
      // this is not the exception you're looking for but e.getCause is
      Throwable cause = (e.getCause() != null) ? e.getCause() : e;

      // A policy exception, or an Error that wraps one, yields that exception's cause. A
      // BaseException passes through, other Errors propagate, and the rest is unexpected, wrapping
      // the ExecutionException itself.
      if (cause instanceof Error && cause.getCause() instanceof ForbiddenByPolicyException) {
        // Covers an Error whose own cause is the policy exception; it must come before the generic
        // Error branch below.
        return new ReturnValueOrBaseException<>(
            ((ForbiddenByPolicyException)cause.getCause()).getCause());

      } else if (cause instanceof ForbiddenByPolicyException) {
        return new ReturnValueOrBaseException<>(((ForbiddenByPolicyException) cause).getCause());

      } else if (cause instanceof BaseException) {
        return new ReturnValueOrBaseException<>(((BaseException) cause));

      } else  if (cause instanceof Error) {
        // Such an Error escapes handleException and reaches the caller unwrapped.
        throw (Error) cause;

      } else {
        // The message is built from the ExecutionException itself, keeping the whole chain.
        return new ReturnValueOrBaseException<>(
            new BaseException(new UnexpectedMessage(e.toString(), e)));
      }

    } catch (OutOfMemoryError e) {                                      // NOPMD
      // Only an OutOfMemoryError thrown directly by the callable reaches this clause.
      return new ReturnValueOrBaseException<>(new BaseException(new OutOfMemoryMessage(e)));

    } catch (Exception e) {
      Throwable cause = (e.getCause() != null) ? e.getCause() : e;

      // For example, an exception wrapping a ClassNotFoundException is diagnosed as a
      // class-loading failure using that cause.
      if (cause instanceof ClassNotFoundException) {
        return new ReturnValueOrBaseException<>(
            LimitationExceptionUtil.diagnoseClassLoadingException(cause,
                UserCodeSecurityManager.INSTANCE.getViolations()));
      }

      // Everything else becomes an unexpected failure built from the outer exception.
      return new ReturnValueOrBaseException<>(new BaseException(new UnexpectedMessage(e.toString(), e)));
    }
  }

  private static void logStackTraceForClassLoadingFailure(Throwable e) {
    // The message is prefixed so the log says which load failed; whether it is logged depends on
    // the logger's default predicate.
    ExceptionLogger.logException("Could not load class: " + e.getMessage(), e,
        ExceptionLogger.defaultPredicate());
  }
}
