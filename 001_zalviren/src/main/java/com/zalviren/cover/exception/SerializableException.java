package com.zalviren.cover.exception;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A copy of a throwable and its causes that can be written to JSON and read back: the original
 * class name, the message and the stack trace of each throwable in the chain.
 */
public final class SerializableException {
  private final String originalClassName;
  @Nullable private final String message;
  private final StackTraceElement[] stackTrace;
  @Nullable private final SerializableException cause;

  @JsonCreator
  public SerializableException(
      @JsonProperty("originalClassName") String originalClassName,
      @JsonProperty("message") @Nullable String message,
      @JsonProperty("stackTrace") @Nullable StackTraceElement[] stackTrace,
      @JsonProperty("cause") @Nullable SerializableException cause) {
    this.originalClassName = originalClassName;
    this.message = message;
    this.stackTrace = stackTrace == null ? new StackTraceElement[0] : stackTrace;
    this.cause = cause;
  }

  /** Copies throwable and its chain of causes; a cause seen before ends the chain. */
  public static SerializableException from(Throwable throwable) {
    return from(throwable, new IdentityHashMap<>());
  }

  @Nullable
  private static SerializableException from(@Nullable Throwable throwable, Map<Throwable, Boolean> seen) {
    if (throwable == null || seen.put(throwable, Boolean.TRUE) != null) {
      return null;
    }
    return new SerializableException(
        throwable.getClass().getName(),
        throwable.getMessage(),
        throwable.getStackTrace(),
        from(throwable.getCause(), seen));
  }

  /** The binary name of the copied throwable's class, such as "java.io.IOException". */
  public String getOriginalClassName() {
    return originalClassName;
  }

  @Nullable
  public String getMessage() {
    return message;
  }

  public StackTraceElement[] getStackTrace() {
    return stackTrace;
  }

  @Nullable
  public SerializableException getCause() {
    return cause;
  }

  /** As Throwable.toString gives it: "java.io.IOException: message", or only the class name. */
  @JsonIgnore
  public String getCauseNameAndMessage() {
    return message != null ? originalClassName + ": " + message : originalClassName;
  }

  /** True when this throwable or one of its causes was of the named class. */
  public boolean hasCause(ClassName className) {
    for (SerializableException current = this; current != null; current = current.cause) {
      if (ClassName.fromQualifiedName(current.originalClassName).equals(className)) {
        return true;
      }
    }
    return false;
  }
}
