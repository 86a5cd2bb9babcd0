package com.zalviren.tir.utils;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;

import java.util.Set;

import javax.annotation.Nullable;

/** What the symbolic run found for one method: where its return value comes from, and its effects. */
public final class Summary {
  /** Null for a method that returns no value. */
  @Nullable public final ProvenanceValue returnValue;
  public final Set<Effect> effects;

  public Summary(@Nullable ProvenanceValue returnValue, Set<Effect> effects) {
    this.returnValue = returnValue;
    this.effects = effects;
  }
}
