/*
 * Immutable outcome of a test run made of three flags and an optional message, built only through
 * five static factories since the constructor is private; equals and hashCode compare all four
 * fields, so instances act as values.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.message.BaseMessage;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Reasons why a test might not be complete.
 */
public class IncompletenessReasons {

  public final boolean emitted;
  public final boolean complete;
  public final boolean unsupported;
  @Nullable public final BaseMessage message;

  private IncompletenessReasons(boolean emitted, boolean complete, boolean unsupported, @Nullable BaseMessage message) {
    // The assert allows a message only on an emitted result; among the factories only completeWith
    // passes one, and it sets emitted true.
    assert message == null || emitted : "Don't use incompleteness reasons for non-emitted tests";
    this.emitted = emitted;
    this.complete = complete;
    this.unsupported = unsupported;
    this.message = message;
  }
  public static IncompletenessReasons complete() {
    return new IncompletenessReasons(true, true, false, null);
  }
  public static IncompletenessReasons completeWith(BaseMessage message) {
    return new IncompletenessReasons(true, true, false, message);
  }
  public static IncompletenessReasons notEmitted() {
    return new IncompletenessReasons(false, true, false, null);
  }
  public static IncompletenessReasons incomplete() {
    return new IncompletenessReasons(false, false, false, null);
  }
  /**
   * The only factory that sets unsupported.
   */
  public static IncompletenessReasons skipped() {
    return new IncompletenessReasons(false, false, true, null);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IncompletenessReasons that = (IncompletenessReasons) o;
    return emitted == that.emitted &&
          complete == that.complete &&
          unsupported == that.unsupported &&
          Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(emitted, complete, unsupported, message);
  }
}
