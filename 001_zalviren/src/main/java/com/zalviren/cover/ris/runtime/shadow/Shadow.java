package com.zalviren.cover.ris.runtime.shadow;

/**
 * Added by the transformer to the classes that carry a shadow; instrumented code asks them for it
 * through these two methods, which the transformer generates.
 */
public interface Shadow {
  /** The shadow that stands for this object in a recorded value. */
  Object $__getUseShadow();

  /** The shadow stored with this object. */
  ShadowObject $__getStorageShadow();
}
