package com.zalviren.cover.ris.runtime.classfile;

/**
 * Tags a class with how it can be reached. needsSpecialAccess is true whenever localOrPrivate or
 * accessibleFromTarget is true.
 */
public final class Accessibility {

  public static final Accessibility jclInternal;

  public static final Accessibility inaccessibleFromTarget;

  public static final Accessibility inaccessible;

  public static final Accessibility accessible;

  public final boolean accessibleFromTarget;

  public final boolean needsSpecialAccess;

  public final String description;

  public final boolean localOrPrivate;

  /** Methods of the class get the enter and exit hooks. */
  public final boolean instrumentMethods;

  /** Constructors of the class get the enter and exit hooks. */
  public final boolean instrumentConstructors;

  /** Why methods and constructors are left without hooks. */
  public final String skipReason;

  static {
    // jclInternal and inaccessibleFromTarget have the same flags and differ only in description.
    // There is no equals override, so instances compare by identity.
    jclInternal = new Accessibility("JCL internal class", false, false);
    inaccessible = new Accessibility("local/anon/priv class", true, false);
    inaccessibleFromTarget = new Accessibility("inaccessible from target", false, false);
    accessible = new Accessibility("yes", true, true);
  }

  private Accessibility(final String name, final boolean localOrPrivate, final boolean targetAccess) {
    this.description = name;
    this.localOrPrivate = localOrPrivate;
    this.accessibleFromTarget = targetAccess;
    this.needsSpecialAccess = (localOrPrivate || targetAccess);
    // Only a class that is both reachable and accessible from the target gets the hooks.
    this.instrumentMethods = localOrPrivate && targetAccess;
    this.instrumentConstructors = this.instrumentMethods;
    this.skipReason = name;
  }

  /**
   * Instances created here have every flag false.
   */
  public static Accessibility named(final String string) {
    return new Accessibility(string, false, false);
  }

  @Override
  public final String toString() {
    return this.description;
  }
}
