/*
 * Maps a typed, possibly null value and a score to an adjusted score.
 */
package com.zalviren.fuzztest.emptiness;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;

public interface ValueScorer {
  int scale(TypeDescriptor2 type, @Nullable Object value, int score);
}
