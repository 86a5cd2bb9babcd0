package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.message.limitation.StaticInitializerMessage;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class LimitationExceptionUtil {

  /**
   * An ExceptionInInitializerError is handled directly. Otherwise the whole cause chain is
   * searched, and only if nothing matches is the class taken from the top-level message.
   */
  public static LimitationMessage diagnoseClassLoadingException(
      Throwable e,
      List<BaseException> detectedLimitations
  ) {
    if (e instanceof ExceptionInInitializerError) {
      return diagnoseExceptionInInitializerError((ExceptionInInitializerError) e);
    }

    // A class whose static initializer failed before is reported as "Could not initialize class"
    // when it is used again, so look through the cause chain for that message.
    Throwable cause = e;
    while (cause != null) {
      if (cause.getMessage() != null && cause.getMessage().contains("Could not initialize class")) {
        final ClassName effectedClass =
            ClassNames.parseClassName(cause.getMessage());
        // The first detected limitation with any <clinit> frame in its stack is used; its class is
        // not compared with effectedClass.
        final Optional<BaseException> responsibleException = detectedLimitations.stream()
            .filter(
                limitation -> Stream.of(limitation.getStackTrace())
                    .anyMatch(trace -> trace.getMethodName().equals("<clinit>"))
            ).findFirst();
        if (responsibleException.isPresent()) {
          return (LimitationMessage) responsibleException.get().getBaseMessage();
        }
        return new StaticInitializerMessage(effectedClass, cause);

      }
      cause = cause.getCause();
    }
    // No cause reported a failed initializer, so the top-level message names the class that failed
    // to load.
    final ClassName failedClass = ClassNames.parseClassName(e.getMessage());
    return new ClassLoadingMessage(failedClass, e);
  }

  /**
   * Diagnoses an {@code ExceptionInInitializerError}. If its cause is a
   * {@code ForbiddenByPolicyException}, the limitation message carried by that exception is
   * returned. Otherwise the class whose static initializer appears in the cause's stack trace is
   * reported as failing to initialize.
   */
  public static LimitationMessage diagnoseExceptionInInitializerError(
      ExceptionInInitializerError initError
  ) {
    final Throwable cause = initError.getCause();
    // Without a cause no class can be named, so the message carries a null class.
    if (cause == null) {
      return new StaticInitializerMessage(null, initError);
    } else if (cause instanceof ForbiddenByPolicyException) {
      final ForbiddenByPolicyException policyException = (ForbiddenByPolicyException) cause;
      // The limitation message comes from the BaseException wrapped by the policy exception.
      return (LimitationMessage) policyException.getCause().getBaseMessage();
    }
    // Stack traces start at the innermost frame, so this picks the static initializer nearest the
    // throw point. The class is null when no <clinit> frame exists.
    final ClassName initiatedClass = Stream.of(cause.getStackTrace())
        .filter(trace -> trace.getMethodName().equals("<clinit>"))
        .map(StackTraceElement::getClassName)
        .map(ClassName::fromQualifiedName)
        .findFirst()
        .orElse(null);

    return new StaticInitializerMessage(initiatedClass, cause);
  }
}
