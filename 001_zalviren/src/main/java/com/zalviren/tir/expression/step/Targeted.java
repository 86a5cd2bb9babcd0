package com.zalviren.tir.expression.step;

/** A step that acts on one other step, its target, which rewriting may replace. */
public interface Targeted {
  Step getTarget();

  void setTarget(Step target);
}
