package com.zalviren.tir.expression.step;

import com.zalviren.tir.types.term.ArgumentFlags;

/** A step verifying the calls made to a mocked method. */
public interface VerifyStep {
  /** The verified method. */
  ArgumentFlags getInvocation();
}
