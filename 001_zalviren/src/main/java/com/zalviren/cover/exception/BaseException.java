/*
 * A runtime exception that may carry a BaseMessage and keeps a SerializableException copy of its
 * live cause alongside it. JSON conversion goes through BaseMessage.toJson when a message is
 * present and through ExceptionSerializer otherwise. The cause lists, equality and hash code
 * likewise defer to the message whenever one is set. initCause is overridden so that a non-null
 * cause set through it also refreshes the serializable copy.
 */
package com.zalviren.cover.exception;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.exception.internal.ExceptionSerializer;
import com.zalviren.cover.logging.ExceptionLogger;
import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

public class BaseException extends RuntimeException {
  // Serialisable cause of the exception

  @Nullable private SerializableException serializableCause;
  @Nullable protected final BaseMessage baseMessage;

  private BaseException() {
    throw new AssertionError("Must not be instantiated without BaseMessage");
  }

  protected BaseException(boolean writableStackTrace) {
    this(writableStackTrace, null);
  }

  public BaseException(@JsonProperty("baseMessage") BaseMessage baseMessage) {
    super(baseMessage.getMessage());
    // Set the cause of this exception to the cause of the BaseMessage
    if (baseMessage.getCause() != null) {
      // super.initCause bypasses the override below, so serializableCause stays null on this path
      // and the cause lists read the message's own serializable cause instead.
      super.initCause(baseMessage.getCause());
    }
    this.baseMessage = baseMessage;
  }

  protected BaseException(boolean writableStackTrace, @Nullable BaseMessage baseMessage) {
    // Fixed message text, no cause and suppression disabled; the caller decides whether a stack
    // trace is filled in, and baseMessage may be null.
    super("BaseException", null, false, writableStackTrace);
    this.baseMessage = baseMessage;
  }

  public static String toJson(BaseException ex) {
    BaseMessage causeMsg = ex.getBaseMessage();
    // With a message, only the message is written, since it holds its own serializable cause;
    // otherwise Jackson serialises the exception itself.
    if (causeMsg == null) {
      return ExceptionSerializer.serialize(ex);
    } else {
      // Let base message be serializable cause, the serializable cause is in the baseMessage in this
      // case.
      return BaseMessage.toJson(ex.getBaseMessage());
    }
  }

  public static BaseException fromJson(String json) {
    return ExceptionSerializer.deserialize(json);
  }

  @SafeVarargs
  public static boolean messageInstanceOf(
      Throwable e, Class<? extends BaseMessage>... baseMessageClasses) {
    return (e instanceof BaseException)
        && messageInstanceOf((BaseException) e, baseMessageClasses);
  }

  @SafeVarargs
  public static boolean messageInstanceOf(
      BaseException exception, Class<? extends BaseMessage>... baseMessageClasses) {
    // Matches if the message is an instance of any given class; a null message or an empty class
    // list gives false, because isInstance(null) is false and anyMatch on an empty stream is
    // false.
    return Arrays.stream(baseMessageClasses)
        .anyMatch(cls -> cls.isInstance(exception.getBaseMessage()));
  }

  @Override
  public Throwable initCause(@Nullable Throwable cause) {
    // A null cause only clears the serializable copy; the live cause is left as it was.
    if (cause == null) {
      serializableCause = null;
    } else {
      // A reflective-call wrapper is unwrapped one level, so the stored cause is the exception
      // thrown by the invoked code.
      if (cause instanceof InvocationTargetException) {
        cause = cause.getCause();
      }
      super.initCause(cause);
      serializableCause = SerializableException.from(cause);
    }
    return this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Class simple name and message, followed by the cause's full printed stack trace on the next
    // lines.
    sb.append(getClass().getSimpleName() + ": " + getMessage());
    if (getCause() != null) {
      sb.append("\n");
      StringWriter causeWriter = new StringWriter();
      getCause().printStackTrace(new PrintWriter(causeWriter));
      sb.append(causeWriter);
    }
    return sb.toString();
  }

  @Nullable
  public SerializableException getSerializableCause() {
    return serializableCause;
  }

  @Nullable
  public String getCauseMessage() {
    if (serializableCause != null) {
      return serializableCause.getMessage();
    }

    if (getCause() != null) {
      return getCause().getMessage();
    }
    return null;
  }

  /**
   * Lists the causes of this exception, each with its stack trace reduced by the logger's frame
   * filter. When a base message is present, its own list is returned.
   */
  public List<Pair<String, StackTraceElement[]>> getCausesWithUserStacktraces() {
    if (getBaseMessage() != null) {
      return getBaseMessage().getCausesWithUserStacktraces();
    }
    return filterCausesWithUserStacktraces(ExceptionLogger::filterFrames);
  }

  public List<Pair<String, StackTraceElement[]>> getCausesWithStacktraces() {
    return filterCausesWithUserStacktraces(src -> src);
  }

  private List<Pair<String, StackTraceElement[]>> filterCausesWithUserStacktraces(
      UnaryOperator<StackTraceElement[]> filter) {
    final List<Pair<String, StackTraceElement[]>> causes = new ArrayList<>();
    // The serializable chain starts at the message's cause when a message exists, and otherwise at
    // this exception's own copy; a cause whose getCause() is itself ends the walk instead of
    // looping.
    for (SerializableException cause = baseMessage != null
            ? baseMessage.getSerializableCause()
            : serializableCause;
        cause != null;
        cause = cause.getCause() == cause ? null : cause.getCause()) {
      causes.add(Pair.of(cause.getCauseNameAndMessage(), filter.apply(cause.getStackTrace())));
    }

    // The live chain is added only when there is no own serializable copy, so a cause is not
    // listed twice. An exception built from a message that has a cause gets both the message's
    // serializable chain and its live chain.
    if (serializableCause == null && getCause() != null) {
      for (Throwable cause = getCause();
          cause != null;
          cause = cause.getCause() == cause ? null : cause.getCause()) {
        causes.add(Pair.of(cause.toString(), filter.apply(cause.getStackTrace())));
      }
    }
    return causes;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // Two exceptions that both have messages are equal exactly when their messages are; in every
    // other case equality falls back to having the same runtime class.
    if (obj instanceof BaseException) {
      BaseMessage baseMessage1 = getBaseMessage();
      BaseMessage baseMessage2 = ((BaseException) obj).getBaseMessage();

      if (baseMessage1 != null && baseMessage2 != null) {
        return baseMessage1.equals(baseMessage2);
      }
    }
    return getClass().equals(obj.getClass());
  }

  @Override
  public int hashCode() {
    BaseMessage message = getBaseMessage();
    if (message != null) {
      return message.hashCode();
    } else {
      return Objects.hash(getClass().getSimpleName());
    }
  }

  @Nullable
  public BaseMessage getBaseMessage() {
    return baseMessage;
  }
}
