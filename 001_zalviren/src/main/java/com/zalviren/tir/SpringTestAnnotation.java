package com.zalviren.tir;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Each constant carries the annotation class name taken from ScanStrategy.annotations, or null
 * where there is none.
 */
public enum SpringTestAnnotation {
  SPRING_BOOT_TEST(ScanStrategy.annotations.springBootTest()),
  AUTOWIRED(ScanStrategy.annotations.autowired()),
  AUTO_CONFIGURE_MOCK_MVC(ScanStrategy.annotations.autoConfigureMockMvc()),
  /**
   * RUN_WITH_SPRINGRUNNER and DISABLED have no class name, so getClassName returns empty for them
   * and callers must handle that.
   */
  RUN_WITH_SPRINGRUNNER(null),
  MOCK_BEAN(ScanStrategy.annotations.mockBean()),
  WEB_MVC_TEST(ScanStrategy.annotations.webMvcTest()),
  CONTEXT_CONFIGURATION(ScanStrategy.annotations.contextConfiguration()),
  DATA_JPA_TEST(ScanStrategy.annotations.dataJpaTest()),
  ENTITY_SCAN(ScanStrategy.annotations.entityScan()),
  ENABLE_AUTO_CONFIGURATION(ScanStrategy.annotations.enableAutoConfiguration()),
  ENABLE_CONFIGURATION_PROPERTIES(ScanStrategy.annotations.enableConfigurationProperties()),
  PROPERTY_SOURCE(ScanStrategy.annotations.propertySource()),
  TEST_PROPERTY_SOURCE(ScanStrategy.annotations.testPropertySource()),
  ACTIVE_PROFILES(ScanStrategy.annotations.activeProfiles()),
  DIRTIES_CONTEXT(ScanStrategy.annotations.dirtiesContext()),
  TRANSACTIONAL(ScanStrategy.annotations.transactional()),
  WEB_APP_CONFIGURATION(ScanStrategy.annotations.webAppConfiguration()),
  VALIDATED(ScanStrategy.annotations.validated()),
  DISABLED(null);

  @Nullable
  private final ClassName className;

  SpringTestAnnotation(@Nullable final ClassName className) {
    this.className = className;
  }

  /**
   * Wraps the nullable field, so callers never see null.
   */
  public final Optional<ClassName> getClassName() {
    return Optional.ofNullable(className);
  }
}
