/*
 * Shared base for recorded calls: holds the called member, its argument values and a modifier bit
 * set whose flags say whether the call threw, was synchronized or final.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.Member;

import javax.annotation.Nullable;

/**
 * Base class for all invocation types.
 */
public abstract class InvocationRecord extends Record {

  /** The method that was invoked. */
  public final Member method;

  /** All arguments passed to the method. */
  public final MemberOrigin[] args;

  private int modifiers;

  InvocationRecord(
      int start,
      int end,
      int depth,
      int invocationId,
      long threadId,
      Member method,
      @Nullable MemberOrigin receiver,
      MemberOrigin[] args,
      int modifiers) {
    super(start, end, depth, invocationId, threadId, receiver);
    this.method = method;
    this.args = args;
    this.modifiers = modifiers;
  }

  public abstract MemberOrigin getReturnValue();

  public final boolean isThrowing() {
    // Flags are read from single bits: 0x80 throwing, 0x20 synchronized, 0x10 final; e.g. 0xA0 is
    // throwing and synchronized but not final.
    return (modifiers & 0x80) != 0;
  }

  public final boolean isSynchronized() {
    return (modifiers & 0x20) != 0;
  }

  public final boolean isFinal() {
    return (modifiers & 0x10) != 0;
  }
}
