package com.zalviren.cover.support;

/**
 * Subset of Spring annotations.
 */
public enum SpringAnnotation {
  /**
   * The declaration order sets ordinal(), so reordering these constants changes their ordinal
   * values.
   */
  SPRING_BOOT_TEST,
  AUTOWIRED,
  AUTO_CONFIGURE_MOCK_MVC,
  RUN_WITH_SPRINGRUNNER,
  MOCK_BEAN,
  WEB_MVC_TEST,
  CONTEXT_CONFIGURATION
}
