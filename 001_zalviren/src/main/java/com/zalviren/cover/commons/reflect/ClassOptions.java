/*
 * Option set with one shared DEFAULT built from no modifiers and both flags false; the constructor
 * is private.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class ClassOptions {
  @JsonIgnore public static final ClassOptions DEFAULT = new ClassOptions(Modifiers.NONE, false, false);

  private ClassOptions(Modifiers modifiers, boolean inStandardLibrary, boolean lambda) {
    // Nothing to do
  }
}
