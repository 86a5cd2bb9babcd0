package com.zalviren.dependency.maven;

import com.zalviren.fuzztest.analysis.access.modifiers.ModifierFilter;
import com.zalviren.tir.model.classes.reader.ClassInfoReader;

/**
 * A modifier filter that keeps the modifiers.
 */
public class UnchangedModifierFilter implements ModifierFilter {

  @Override
  public int filterModifiers(final ClassInfoReader classInfoReader, final Object annotations,
      final int modifiers) {
    // Returns the modifiers unchanged and ignores both the class reader and the annotations.
    return modifiers;
  }
}
