/*
 * Enumerates the annotation kinds that Annotation2 and FieldDeclaration2 work with. getClassName
 * wraps each constant's class name in an Optional, so the two constants built with null,
 * RUN_WITH_SPRINGRUNNER and DISABLED, yield empty.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Each constant carries the annotation class name taken from ScanStrategy.INSTANCE, or null
 * where there is none.
 */
public enum SpringTestAnnotation {
  /**
   * These getters all run once, when the enum class initializes, so ScanStrategy.INSTANCE must be
   * usable by then.
   */
  SPRING_BOOT_TEST(ScanStrategy.INSTANCE.getSpringBootTest()),
  AUTOWIRED(ScanStrategy.INSTANCE.getAutowired()),
  AUTO_CONFIGURE_MOCK_MVC(ScanStrategy.INSTANCE.getAutoConfigureMockMvc()),
  RUN_WITH_SPRINGRUNNER(null),
  MOCK_BEAN(ScanStrategy.INSTANCE.getMockBean()),
  WEB_MVC_TEST(ScanStrategy.INSTANCE.getWebMvcTest()),
  CONTEXT_CONFIGURATION(ScanStrategy.INSTANCE.getContextConfiguration()),
  DATA_JPA_TEST(ScanStrategy.INSTANCE.getDataJpaTest()),
  ENTITY_SCAN(ScanStrategy.INSTANCE.getEntityScan()),
  ENABLE_AUTO_CONFIGURATION(ScanStrategy.INSTANCE.getEnableAutoConfiguration()),
  ENABLE_CONFIGURATION_PROPERTIES(ScanStrategy.INSTANCE.getEnableConfigurationProperties()),
  PROPERTY_SOURCE(ScanStrategy.INSTANCE.getPropertySource()),
  TEST_PROPERTY_SOURCE(ScanStrategy.INSTANCE.getTestPropertySource()),
  ACTIVE_PROFILES(ScanStrategy.INSTANCE.getActiveProfiles()),
  DIRTIES_CONTEXT(ScanStrategy.INSTANCE.getDirtiesContext()),
  TRANSACTIONAL(ScanStrategy.INSTANCE.getTransactional()),
  WEB_APP_CONFIGURATION(ScanStrategy.INSTANCE.getWebAppConfiguration()),
  VALIDATED(ScanStrategy.INSTANCE.getValidated()),
  DISABLED(null);

  @Nullable
  private final ClassName className;

  SpringTestAnnotation(@Nullable final ClassName className) {
    this.className = className;
  }

  public final Optional<ClassName> getClassName() {
    return Optional.ofNullable(className);
  }
}
