package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;

/**
 * Knowledge of Spring methods, classes and interfaces used when
 * generating tests.
 */
public final class ScanStrategy {

  /**
   * Singleton instance for the ScanStrategy class.
   */
  public static final ScanStrategy INSTANCE = new ScanStrategy();

  /** The annotation whose {@code controllers} the combiner merges: WebMvcTest. */
  public final ClassName controllerAnnotation() {
    return webMvcTest;
  }

  /** The annotation the combiner drops beside a controller or suite annotation: ContextConfiguration. */
  public final ClassName classesAnnotation() {
    return contextConfiguration;
  }

  /** The annotation whose {@code classes} the combiner merges: SpringBootTest. */
  public final ClassName suiteAnnotation() {
    return springBootTest;
  }

  /**
   * Get root/base package of spring.
   * @return the root package of spring library
   */
  public final String getRootPackage() {
    // rootPackage is declared near the bottom, but instance field initializers run before the
    // constructor body, so this is never null, even for INSTANCE.
    return rootPackage;
  }

  private ClassName mockMvc = new ClassName("org.springframework.test.web.servlet", "MockMvc");

  /**
   * Get class name of Spring's MockMvc.
   * @return the class name object of org.springframework.test.web.servlet.MockMvc
   */
  public final ClassName getMockMvc() {
    return mockMvc;
  }

  private ClassName mockHttpServletRequestBuilder = new ClassName(
      "org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder");

  /**
   * Get class name for Spring MockHttpServletRequestBuilder.
   * @return the class name object of
   *         org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
   */
  public final ClassName getMockHttpServletRequestBuilder() {
    return mockHttpServletRequestBuilder;
  }

  /**
   * Not every entry is an annotation. NestedServletException is an exception, Repository,
   * Validator, ServletContextAware and ApplicationContext are interfaces, and BeanWrapperImpl and
   * CachedIntrospectionResults are classes.
   */
  private ClassName springApplication = new ClassName("org.springframework.boot", "SpringApplication");

  // Spring classes and annotations.
  private ClassName springJUnit4ClassRunner = new ClassName(
      "org.springframework.test.context.junit4", "SpringJUnit4ClassRunner");
  /**
   * This Repository shares its simple name with the stereotype Repository below. Compare full
   * ClassName values, never simple names, or the two get confused.
   */
  private ClassName dataRepository = new ClassName("org.springframework.data.repository", "Repository");
  private ClassName nestedServletException = new ClassName("org.springframework.web.util", "NestedServletException");
  private ClassName springBootConfiguration = new ClassName("org.springframework.boot", "SpringBootConfiguration");
  private ClassName springBootApplication = new ClassName("org.springframework.boot.autoconfigure",
      "SpringBootApplication");
  private ClassName springBootTest = new ClassName("org.springframework.boot.test.context", "SpringBootTest");
  private ClassName profile = new ClassName("org.springframework.context.annotation", "Profile");
  private ClassName webMvcTest = new ClassName("org.springframework.boot.test.autoconfigure.web.servlet",
      "WebMvcTest");
  private ClassName mockBean = new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");
  private ClassName bean = new ClassName("org.springframework.context.annotation", "Bean");
  private ClassName aliasFor = new ClassName("org.springframework.core.annotation", "AliasFor");
  private ClassName autowired = new ClassName("org.springframework.beans.factory.annotation", "Autowired");
  /**
   * The field is named value and its getter getValue, but both refer to the Value annotation's
   * class name, not to a setting value.
   */
  private ClassName value = new ClassName("org.springframework.beans.factory.annotation", "Value");
  private ClassName qualifier = new ClassName("org.springframework.beans.factory.annotation", "Qualifier");
  private ClassName beanWrapperImpl = new ClassName("org.springframework.beans", "BeanWrapperImpl");
  private ClassName cachedIntrospectionResults = new ClassName("org.springframework.beans",
      "CachedIntrospectionResults");
  private ClassName autoConfigureMockMvc = new ClassName("org.springframework.boot.test.autoconfigure.web.servlet",
      "AutoConfigureMockMvc");
  private ClassName contextConfiguration = new ClassName("org.springframework.test.context", "ContextConfiguration");
  private ClassName dirtiesContext = new ClassName("org.springframework.test.annotation", "DirtiesContext");
  private ClassName transactional = new ClassName("org.springframework.transaction.annotation", "Transactional");
  private ClassName springExtension = new ClassName("org.springframework.test.context.junit.jupiter", "SpringExtension");
  private ClassName initBinder = new ClassName("org.springframework.web.bind.annotation", "InitBinder");
  private ClassName controller = new ClassName("org.springframework.stereotype", "Controller");
  private ClassName component = new ClassName("org.springframework.stereotype", "Component");
  private ClassName service = new ClassName("org.springframework.stereotype", "Service");
  /**
   * The stereotype Repository annotation, distinct from the Spring Data Repository interface held
   * in dataRepository.
   */
  private ClassName stereotypeRepository = new ClassName("org.springframework.stereotype", "Repository");
  private ClassName restController = new ClassName("org.springframework.web.bind.annotation", "RestController");
  private ClassName dataJpaTest = new ClassName("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest");
  private ClassName entityScan = new ClassName("org.springframework.boot.autoconfigure.domain", "EntityScan");
  private ClassName enableAutoConfiguration = new ClassName("org.springframework.boot.autoconfigure",
      "EnableAutoConfiguration");
  private ClassName enableConfigurationProperties =
      new ClassName("org.springframework.boot.context.properties", "EnableConfigurationProperties");
  private ClassName propertySource = new ClassName("org.springframework.context.annotation", "PropertySource");
  private ClassName testPropertySource = new ClassName("org.springframework.test.context", "TestPropertySource");
  private ClassName noRepositoryBean = new ClassName("org.springframework.data.repository", "NoRepositoryBean");
  private ClassName activeProfiles = new ClassName("org.springframework.test.context", "ActiveProfiles");
  private ClassName validator = new ClassName("org.springframework.validation", "Validator");
  private ClassName validated = new ClassName("org.springframework.validation.annotation", "Validated");
  private ClassName configuration = new ClassName("org.springframework.context.annotation", "Configuration");
  private ClassName configurationProperties = new ClassName("org.springframework.boot.context.properties",
      "ConfigurationProperties");
  private ClassName webAppConfiguration = new ClassName("org.springframework.test.context.web",
      "WebAppConfiguration");
  private ClassName servletContextAware = new ClassName("org.springframework.web.context",
      "ServletContextAware");
  private ClassName applicationContext = new ClassName("org.springframework.context",
      "ApplicationContext");
  private ClassName webApplicationContext = new ClassName("org.springframework.web.context",
      "WebApplicationContext");
  /**
   * This one lives in the Spring Security package, outside the core framework packages used by the
   * other entries.
   */
  private ClassName objectPostProcessor = new ClassName("org.springframework.security.config.annotation",
      "ObjectPostProcessor");
  /**
   * A handler method may carry any one of these six. The first five are RequestMapping shortcuts
   * for a fixed HTTP method, so a check for request handlers has to cover all of them.
   */
  private ClassName deleteMapping = new ClassName("org.springframework.web.bind.annotation", "DeleteMapping");
  private ClassName getMapping = new ClassName("org.springframework.web.bind.annotation", "GetMapping");
  private ClassName patchMapping = new ClassName("org.springframework.web.bind.annotation", "PatchMapping");
  private ClassName postMapping = new ClassName("org.springframework.web.bind.annotation", "PostMapping");
  private ClassName putMapping = new ClassName("org.springframework.web.bind.annotation", "PutMapping");
  private ClassName requestMapping = new ClassName("org.springframework.web.bind.annotation", "RequestMapping");

  // Test context initializers of SpringBoot.
  private ClassName configFileApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigFileApplicationContextInitializer");
  private ClassName configDataApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigDataApplicationContextInitializer");

  /**
   * Get class name for Spring JUnit4ClassRunner.
   * @return the class name object of
   *            org.springframework.test.context.junit4.SpringJUnit4ClassRunner
   */
  public final ClassName getSpringJUnit4ClassRunner() {
    return springJUnit4ClassRunner;
  }

  /**
   * Get class name of Spring's Repository.
   * @return the class object of org.springframework.data.repository.Repository
   */
  public final ClassName getDataRepository() {
    return dataRepository;
  }

  /**
   * Get class name of Spring's NestedServletException.
   * @return the class name object of org.springframework.web.util.NestedServletException
   */
  public final ClassName getNestedServletException() {
    return nestedServletException;
  }

  /**
   * Get class name of Spring's SpringBootApplication.
   * @return the class name object of
   *         org.springframework.boot.autoconfigure.SpringBootApplication
   */
  public final ClassName getSpringBootApplication() {
    return springBootApplication;
  }

  /**
   * Get class name for Spring's SpringBootTest.
   * @return the class name object of org.springframework.boot.test.context.SpringBootTest
   */
  public final ClassName getSpringBootTest() {
    return springBootTest;
  }

  /**
   * Get class name for Spring's WebMvcTest.
   * @return the class name object of
   *          org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest
   */
  public final ClassName getWebMvcTest() {
    return webMvcTest;
  }

  /**
   * Get class name of Spring's MockBean.
   * @return the class name object of org.springframework.boot.test.mock.mockito.MockBean
   */
  public final ClassName getMockBean() {
    return mockBean;
  }

  /**
   * Get class name of Spring's Bean.
   * @return the class name object of org.springframework.context.annotation.Bean
   */
  public final ClassName getBean() {
    return bean;
  }

  /** Gets class name for Spring, AliasFor.
   * @return class name object of org.springframework.core.annotation.AliasFor
   */
  public final ClassName getAliasFor() {
    return aliasFor;
  }

  /** Gets class name for Spring, Autowired.
   * @return class name object of org.springframework.beans.factory.annotation.Autowired
   */
  public final ClassName getAutowired() {
    return autowired;
  }

  /** Gets class name for Spring, Value.
   * @return class name object of org.springframework.beans.factory.annotation.Value
   */
  public final ClassName getValue() {
    return value;
  }

  /** Gets class name for Spring, Qualifier.
   * @return class name object of org.springframework.beans.factory.annotation.Qualifier
   */
  public final ClassName getQualifier() {
    return qualifier;
  }

  /** Gets class name for Spring, BeanWrapperImpl.
   * @return class name object of org.springframework.beans.BeanWrapperImpl
   */
  public final ClassName getBeanWrapperImpl() {
    return beanWrapperImpl;
  }

  /** Gets class name for Spring, CachedIntrospectionResults.
   * @return class name object of org.springframework.beans.CachedIntrospectionResults
   */
  public final ClassName getCachedIntrospectionResults() {
    return cachedIntrospectionResults;
  }

  /** Gets class name for Spring, AutoConfigureMockMvc.
   * @return class name object of
   *         org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
   */
  public final ClassName getAutoConfigureMockMvc() {
    return autoConfigureMockMvc;
  }

  /** Gets class name for Spring, ContextConfiguration.
   * @return class name object of org.springframework.test.context.ContextConfiguration
   */
  public final ClassName getContextConfiguration() {
    return contextConfiguration;
  }

  /** Gets class name for Spring, DirtiesContext.
   * @return class name object of org.springframework.test.annotation.DirtiesContext
   */
  public final ClassName getDirtiesContext() {
    return dirtiesContext;
  }

  /** Gets class name for Spring, Transactional.
   * @return class name object of org.springframework.transaction.annotation.Transactional
   */
  public final ClassName getTransactional() {
    return transactional;
  }

  /** Gets class name for Spring, SpringExtension.
   * @return class name object of org.springframework.test.context.junit.jupiter.SpringExtension
   */
  public final ClassName getSpringExtension() {
    return springExtension;
  }

  /** Gets class name for Spring, InitBinder.
   * @return class name object of org.springframework.web.bind.annotation.InitBinder
   */
  public final ClassName getInitBinder() {
    return initBinder;
  }

  /** Gets class name for Spring, Controller.
   * @return class name object of org.springframework.stereotype.Controller
   */
  public final ClassName getController() {
    return controller;
  }

  /** Gets class name for Spring, Component.
   * @return class name object of org.springframework.stereotype.Component
   */
  public final ClassName getComponent() {
    return component;
  }

  /** Gets class name for Spring, Service.
   * @return class name object of org.springframework.stereotype.Service
   */
  public final ClassName getService() {
    return service;
  }

  /** Gets class name for Spring, Repository.
   * @return class name object of org.springframework.stereotype.Repository
   */
  public final ClassName getStereotypeRepository() {
    return stereotypeRepository;
  }

  /** Gets class name for Spring, RestController.
   * @return class name object of org.springframework.web.bind.annotation.RestController
   */
  public final ClassName getRestController() {
    return restController;
  }

  /** Gets class name for Spring, DataJpaTest.
   * @return class name object of org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest
   */
  public final ClassName getDataJpaTest() {
    return dataJpaTest;
  }

  /** Gets class name for Spring, EntityScan.
   * @return class name object of org.springframework.boot.autoconfigure.domain.EntityScan
   */
  public final ClassName getEntityScan() {
    return entityScan;
  }

  /** Gets class name for Spring, EnableAutoConfiguration.
   * @return class name object of org.springframework.boot.autoconfigure.EnableAutoConfiguration
   */
  public final ClassName getEnableAutoConfiguration() {
    return enableAutoConfiguration;
  }

  /** Gets class name for Spring, EnableConfigurationProperties.
   * @return class name object of
   *          org.springframework.boot.context.properties.EnableConfigurationProperties
   */
  public final ClassName getEnableConfigurationProperties() {
    return enableConfigurationProperties;
  }

  /** Gets class name for Spring, PropertySource.
   * @return class name object of org.springframework.context.annotation.PropertySource
   */
  public final ClassName getPropertySource() {
    return propertySource;
  }

  /** Gets class name for Spring, TestPropertySource.
   * @return class name object of org.springframework.test.context.TestPropertySource
   */
  public final ClassName getTestPropertySource() {
    return testPropertySource;
  }

  /** Gets class name for Spring, NoRepositoryBean.
   * @return class name object of org.springframework.data.repository.NoRepositoryBean
   */
  public final ClassName getNoRepositoryBean() {
    return noRepositoryBean;
  }

  /** Gets class name for Spring, ActiveProfiles.
   * @return class name object of org.springframework.test.context.ActiveProfiles
   */
  public final ClassName getActiveProfiles() {
    return activeProfiles;
  }

  /** Gets class name for Spring, Validator.
   * @return class name object of org.springframework.validation.Validator
   */
  public final ClassName getValidator() {
    return validator;
  }

  /** Gets class name for Spring, Validated.
   * @return class name object of org.springframework.validation.annotation.Validated
   */
  public final ClassName getValidated() {
    return validated;
  }

  /** Gets class name for Spring, Configuration.
   * @return class name object of org.springframework.context.annotation.Configuration
   */
  public final ClassName getConfiguration() {
    return configuration;
  }

  /** Gets class name for Spring, ConfigurationProperties.
   * @return class name object of
   *          org.springframework.boot.context.properties.ConfigurationProperties
   */
  public final ClassName getConfigurationProperties() {
    return configurationProperties;
  }

  /** Gets class name for Spring, WebAppConfiguration.
   * @return class name object of org.springframework.test.context.web.WebAppConfiguration
   */
  public final ClassName getWebAppConfiguration() {
    return webAppConfiguration;
  }

  /** Gets class name for Spring, ServletContextAware.
   * @return class name object of org.springframework.web.context.ServletContextAware
   */
  public final ClassName getServletContextAware() {
    return servletContextAware;
  }

  /** Gets class name for Spring, ApplicationContext.
   * @return class name object of org.springframework.context.ApplicationContext
   */
  public final ClassName getApplicationContext() {
    return applicationContext;
  }

  /** Gets class name for Spring, WebApplicationContext, the context a web test injects.
   * @return class name object of org.springframework.web.context.WebApplicationContext
   */
  public final ClassName getSecondaryContextType() {
    return webApplicationContext;
  }

  /** Gets class name for Spring, ObjectPostProcessor.
   * @return class name object of org.springframework.security.config.annotation.ObjectPostProcessor
   */
  public final ClassName getObjectPostProcessor() {
    return objectPostProcessor;
  }

  /** Gets class name for Spring, DeleteMapping.
   * @return class name object of org.springframework.web.bind.annotation.DeleteMapping
   */
  public final ClassName getDeleteMapping() {
    return deleteMapping;
  }

  /** Gets class name for Spring, GetMapping.
   * @return class name object of org.springframework.web.bind.annotation.GetMapping
   */
  public final ClassName getGetMapping() {
    return getMapping;
  }

  /** Gets class name for Spring, PatchMapping.
   * @return class name object of org.springframework.web.bind.annotation.PatchMapping
   */
  public final ClassName getPatchMapping() {
    return patchMapping;
  }

  /** Gets class name for Spring, PostMapping.
   * @return class name object of org.springframework.web.bind.annotation.PostMapping
   */
  public final ClassName getPostMapping() {
    return postMapping;
  }

  /** Gets class name for Spring, PutMapping.
   * @return class name object of org.springframework.web.bind.annotation.PutMapping
   */
  public final ClassName getPutMapping() {
    return putMapping;
  }

  /** Gets class name for Spring, RequestMapping.
   * @return class name object of org.springframework.web.bind.annotation.RequestMapping.
   */
  public final ClassName getRequestMapping() {
    return requestMapping;
  }

  /**
   * Kept as a fully qualified String, like reactiveAdapterClassName, rather than as a ClassName.
   */
  private String springVersionClassName = "org.springframework.core.SpringVersion";

  public final String getSpringVersionClassName() {
    return springVersionClassName;
  }

  /**
   * Return Spring reactive adapter class, the simple case is to check for the existence of this
   * class. If this class exists, then the current version of Spring framework supports reactive
   * types.
   * @return String
   */
  public final String getReactiveAdapterClassName() {
    return reactiveAdapterClassName;
  }

  /**
   * Get the class name of org.springframework.boot.test.context.ConfigFileApplicationContextInitializer.
   * @return ClassName
   */
  public final ClassName getConfigFileApplicationContextInitializer() {
    return configFileApplicationContextInitializer;
  }

  /**
   * Get the class name of org.springframework.boot.test.context.ConfigDataApplicationContextInitializer.
   * @return ClassName
   */
  public final ClassName getConfigDataApplicationContextInitializer() {
    return configDataApplicationContextInitializer;
  }

  /**
   * Declared after its getter; the position in the file makes no difference for an instance field.
   */
  private String reactiveAdapterClassName = "org.springframework.core.ReactiveAdapter";

  // Root package of Spring.
  private String rootPackage = "org.springframework";

  /**
   * Default constructor, should not be used by outside code except sub classes. Use INSTANCE
   * instead.
   */
  protected ScanStrategy() { }
}
