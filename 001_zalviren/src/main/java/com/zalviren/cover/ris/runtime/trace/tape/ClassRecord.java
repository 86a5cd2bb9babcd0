package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.assertion.generator.core.MethodInvoker;

public final class ClassRecord implements MethodInvoker.Result {
  public final String className;

  public ClassRecord(String className) {
    this.className = className;
  }

  @Override
  public final String toString() {
    // Shown like a class literal, e.g. "java.lang.String.class".
    return className + ".class";
  }

}
