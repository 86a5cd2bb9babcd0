package com.zalviren.cover.commons.adt;

/**
 * A three-valued answer: a rule either decides (YES or NO) or leaves the question open (MAYBE) for
 * the next rule.
 */
public enum Decision {
  YES,
  NO,
  MAYBE;

  /** YES for true, NO for false; never MAYBE. */
  public static Decision of(boolean value) {
    return value ? YES : NO;
  }

  /** True for YES, false for NO, and {@code ifMaybe} when the question was left open. */
  public boolean toBoolean(boolean ifMaybe) {
    return this == MAYBE ? ifMaybe : this == YES;
  }

  /** True when this decision settles the question, that is for YES and NO. */
  public boolean isYesOrNo() {
    return this != MAYBE;
  }
}
