package com.zalviren.tir.expression.step;

/** A step applied to an object: a call or access on its receiver. */
public interface FieldStep {
  Step getReceiver();

  default Step getInstance() {
    return getReceiver();
  }
}
