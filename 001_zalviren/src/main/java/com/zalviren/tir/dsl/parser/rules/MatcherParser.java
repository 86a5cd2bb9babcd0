package com.zalviren.tir.dsl.parser.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.symbolic.rules.ValueRule;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Value rule for a method known to return a field of its receiver (the traced fields handed to the
 * constraint solver): its result is constrained in that field of the receiver's constraints.
 */
public final class MatcherParser implements ValueRule {
  private final Function<MethodSignature, Optional<FieldReference>> fields;

  public MatcherParser(Function<MethodSignature, Optional<FieldReference>> fields) {
    this.fields = fields;
  }

  @Override
  public boolean matches(MethodSignature signature) {
    return fields.apply(signature).isPresent();
  }

  /** The receiver whose field is returned; a call without one leads to no argument. */
  @Override
  public Provenance evaluate(List<? extends Provenance> args) {
    return args.isEmpty() ? NoValue.INSTANCE : args.get(0);
  }

  @Override
  public ConstraintSet apply(
      ConstraintSet cs, MethodSignature methodSignature, List<? extends Provenance> args) {
    return cs.fieldConstraint(fields.apply(methodSignature).get());
  }
}
