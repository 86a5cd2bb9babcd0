package com.zalviren.cover.ris.filter;

/**
 * How the transformer gives the objects of a class their shadow: in a field of their own, in a
 * field inherited from a superclass, in the runtime's map of retransformed objects, or not at all.
 */
public enum ShadowKind {
  /** Left as it is. */
  PRISTINE(false, false, false, false),
  /** No shadow: the usage shadow is an ObjectId, or the value itself for boxed types. */
  NONE(false, false, true, true),
  /** An interface: its implementors answer the shadow methods. */
  INTERFACE(false, false, false, false),
  /** A retransformed interface: shadows are kept in the runtime's map. */
  RETRANSFORMED_INTERFACE(false, false, false, false),
  /** A retransformed class: shadows are kept in the runtime's map. */
  RETRANSFORMED_CLASS(false, false, false, false),
  /** The superclass has no shadow field: this class declares it. */
  SUPER_NOSHADOW(true, false, true, true),
  /** As SUPER_NOSHADOW, and a supertype is retransformed. */
  SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED(true, false, true, true),
  /** The superclass is retransformed: this class declares the shadow field. */
  SUPER_RETRANSFORMED(true, false, true, true),
  /** The shadow field comes from a superclass. */
  INHERITS(false, true, false, false),
  /** As INHERITS, and this class is the first of its chain to reach a retransformed supertype. */
  INHERITS_IMPLEMENTS_RETRANSFORMED(false, true, false, false);

  /** The class declares the {@code $__coverShadow} field. */
  public final boolean definesShadowField;

  /** The class inherits the {@code $__coverShadow} field. */
  public final boolean inheritsShadowField;

  /** The class declares the shadow getter methods. */
  public final boolean definesNewMethod;

  /** The class gets the shadow owner interface added. */
  public final boolean implementsShadowed;

  ShadowKind(
      boolean definesShadowField,
      boolean inheritsShadowField,
      boolean definesNewMethod,
      boolean implementsShadowed) {
    this.definesShadowField = definesShadowField;
    this.inheritsShadowField = inheritsShadowField;
    this.definesNewMethod = definesNewMethod;
    this.implementsShadowed = implementsShadowed;
  }
}
