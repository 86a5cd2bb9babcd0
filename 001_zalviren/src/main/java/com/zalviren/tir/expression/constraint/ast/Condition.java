package com.zalviren.tir.expression.constraint.ast;

/** A condition of a constraint expression, which an evaluator or oracle decides. */
public interface Condition {
}
