package com.zalviren.tir2jdt;

/**
 * A name of the code under test that a generated test targets, with the kind of name it is.
 */
public final class QualifiedName {

  /** What the name names. */
  public enum Kind {
    /** A qualified class name, e.g. {@code com.example.Calc}. */
    ClassName,
    /** A method name with its descriptor, e.g. {@code add(II)I}. */
    MethodName
  }

  private final String name;

  private final Kind kind;

  private QualifiedName(final String name, final Kind kind) {
    this.name = name;
    this.kind = kind;
  }

  public static QualifiedName of(final String name, final Kind kind) {
    return new QualifiedName(name, kind);
  }

  public String getName() {
    return name;
  }

  public Kind getKind() {
    return kind;
  }

  @Override
  public String toString() {
    return name;
  }
}
