package com.zalviren.cover.ris.trace;

/**
 * A value of a trace: a plain value ({@link ObjectValue}), a class ({@link ClassValue}), an array
 * ({@link ArrayValue}), an object made by a recorded constructor ({@link ConstructorInvocation}) or
 * an object known only by its id ({@link UnknownTag}).
 */
public interface Tag {

  /** Whether this is the recorded null, the model's single {@code NULL_VALUE}. */
  default boolean isNull() {
    return this == SpringContextModel.NULL_VALUE;
  }

  /**
   * Whether the value stands for itself (a plain value, an array or a class) rather than for an
   * object that some invocation made.
   */
  default boolean isMember() {
    return this instanceof ObjectValue || this instanceof ArrayValue || this instanceof ClassValue;
  }

  /** The value as the trace printers show it. */
  String describe();
}
