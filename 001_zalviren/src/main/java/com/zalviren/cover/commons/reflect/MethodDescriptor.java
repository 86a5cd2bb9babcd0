package com.zalviren.cover.commons.reflect;

/**
 * What the IDE side tells about a method it resolved: its modifiers and whether it is a program's
 * main method.
 */
public final class MethodDescriptor {

  /** A method with no modifiers that is not a main method, for a lookup that found nothing. */
  public static final MethodDescriptor EMPTY = new MethodDescriptor(ModifierSet.EMPTY, false);

  /** The answer when the method could not be looked up at all (e.g. no project is open). */
  public static final MethodDescriptor UNRESOLVED = new MethodDescriptor(ModifierSet.EMPTY, false);

  public final ModifierSet modifiers;

  public final boolean isMain;

  public MethodDescriptor(ModifierSet modifiers, boolean isMain) {
    this.modifiers = modifiers;
    this.isMain = isMain;
  }
}
