package com.zalviren.symbolic.constraints;

/**
 * A side effect that the symbolic analysis records for an instruction: a method call, a field or
 * array store, an instanceof check or a comparison. Each kind hands its own parts to the matching
 * method of a {@link ConstraintVisitor}.
 */
public interface Effect {
  <T> T accept(ConstraintVisitor<T> visitor);
}
