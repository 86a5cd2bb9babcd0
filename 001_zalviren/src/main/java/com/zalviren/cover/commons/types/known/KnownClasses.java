package com.zalviren.cover.commons.types.known;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;

/** Class names the analysis knows by role. */
public final class KnownClasses {
  private KnownClasses() {}

  /**
   * The annotation that keeps a method out of the trivial-getter analysis: Spring's Bean, whose
   * methods the framework calls to build its context, so a getter-shaped one is not trivial.
   */
  public static ClassName excludedGetterAnnotation() {
    return ScanStrategy.INSTANCE.getBean();
  }
}
