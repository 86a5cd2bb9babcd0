package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;

/** Collection of methods under test units of generation */
public class MethodsUnderTest {
  public final List<MethodSignature> methods;

  /**
   * @param methods non empty list of methods
   */
  public MethodsUnderTest(List<MethodSignature> methods) {
    // Checked only when assertions are enabled. The list is stored as passed, not copied.
    assert !methods.isEmpty() : "non-empty methods under test expected";
    this.methods = methods;
  }
}
