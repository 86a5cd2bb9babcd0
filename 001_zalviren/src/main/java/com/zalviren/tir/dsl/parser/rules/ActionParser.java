package com.zalviren.tir.dsl.parser.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.symbolic.rules.ValueRule;

import java.util.List;

/**
 * Value rule for Enum.ordinal(): the ordinal of an enum argument is constrained in the argument's
 * enum-ordinal constraints, from which enum constants of those ordinals are made.
 */
public final class ActionParser implements ValueRule {
  private final ClassLoader classLoader;

  public ActionParser(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public boolean matches(MethodSignature signature) {
    return ValueRule.isAssignable(classLoader, Enum.class, signature.className)
        && signature.toSignatureString().endsWith(".ordinal:()I");
  }

  /** The enum the ordinal is read from. */
  @Override
  public Provenance evaluate(List<? extends Provenance> args) {
    return args.get(0);
  }

  @Override
  public ConstraintSet apply(
      ConstraintSet cs, MethodSignature methodSignature, List<? extends Provenance> args) {
    return cs.listConstraint();
  }
}
