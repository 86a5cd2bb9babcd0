package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.annotation.Annotation;

/**
 * View of a Spring {@code @AliasFor} annotation found on an annotation method. The isolation jar
 * gives it for annotations of the user's Spring version.
 */
public interface AliasFor {

  /**
   * @return the annotation type the aliased attribute is declared in
   */
  Class<? extends Annotation> annotation();
}
