package com.zalviren.cover.spring;

/**
 *The version of Spring in use.
 */
public enum SpringVersion {
  /**
   *Spring 5.
   */
  SPRING_5,
  /**
   *Spring 4.
   */
  SPRING_4,
  /**
   *Not actually Spring.
   */
  NON_SPRING;

  /**
   *Return the type of Spring present, if any.
   *
   * @param loader the ClassLoader to check with
   * @return the type of Spring present, if any.
   */
  public static SpringVersion check(ClassLoader loader) {
    if(!SpringAnnotations.isSpringCorePresent(loader)) {
      return NON_SPRING;
    }

    // Spring 5 is checked before the Spring 4 test, so a classpath that passes both reports
    // SPRING_5.
    if (SpringAnnotations.isSpringCore5Present(loader)) {
      return SPRING_5;
    }

    if (SpringAnnotations.isSpringFour(loader)) {
      return SPRING_4;
    }

    // Spring core present but neither version check passing still yields NON_SPRING.
    return NON_SPRING;
  }
}
