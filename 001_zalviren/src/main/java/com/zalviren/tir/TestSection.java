package com.zalviren.tir;

/**
 * The section of a test that a step of a {@link Snapshot} belongs to: the arrangement of the
 * inputs, the act (the call of the method under test) or the assertions on the result.
 */
public final class TestSection {
  /** The sections of a test, in the order they are written. */
  public enum Kind {
    ARRANGE, ACT, ASSERT
  }

  private final Kind kind;

  TestSection(Kind kind) {
    this.kind = kind;
  }

  public Kind getKind() {
    return kind;
  }

  public boolean isArrange() {
    return kind == Kind.ARRANGE;
  }

  public boolean isAct() {
    return kind == Kind.ACT;
  }

  public boolean isAssert() {
    return kind == Kind.ASSERT;
  }
}
