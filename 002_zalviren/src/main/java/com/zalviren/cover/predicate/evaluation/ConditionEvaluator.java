package com.zalviren.cover.predicate.evaluation;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.tir.expression.constraint.ast.Condition;

/** Decides a condition: YES, NO, or MAYBE when it cannot be decided. */
public interface ConditionEvaluator {

  Decision evaluate(Condition condition);
}
