package com.zalviren.cover.commons.reflect;

/**
 * What the IDE side tells about a class it resolved: its modifiers and two kinds flags (local and
 * anonymous for a source class; array and primitive for a built-in type).
 */
public final class ClassDescriptor {

  /** The answer when the class could not be looked up at all (e.g. no project is open). */
  public static final ClassDescriptor UNRESOLVED =
      new ClassDescriptor(ModifierSet.EMPTY, false, false);

  public final ModifierSet modifiers;

  public final boolean isLocal;

  public final boolean isAnonymous;

  public ClassDescriptor(ModifierSet modifiers, boolean isLocal, boolean isAnonymous) {
    this.modifiers = modifiers;
    this.isLocal = isLocal;
    this.isAnonymous = isAnonymous;
  }
}
