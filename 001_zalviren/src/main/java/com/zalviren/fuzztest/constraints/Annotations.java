package com.zalviren.fuzztest.constraints;

import com.zalviren.cover.commons.reflect.ClassName;

/**
 * The constraint annotations that mark a class as a bean to build with its members set
 * (ConstraintGenerator): Bean Validation's, the framework the package is named after.
 */
final class Annotations {
  static final ClassName FRAMEWORK_NOT_NULL_ANNOTATION =
      new ClassName("javax.validation.constraints", "NotNull");
  static final ClassName FRAMEWORK_NOT_DEFAULT_ANNOTATION =
      new ClassName("javax.validation.constraints", "NotEmpty");
  static final ClassName FRAMEWORK_RANGE_ANNOTATION =
      new ClassName("org.hibernate.validator.constraints", "Range");

  private Annotations() {}
}
