/*
 * Collects the names of Spring framework, Boot, Data, Security and test types in one place, so
 * other code looks them up here instead of repeating package strings. One public instance is
 * created when the class initializes. Its constructor fills private fields, and final getters
 * return them without further work. Most entries are ClassName values built from a package and a
 * simple name. The Spring version class, the reactive adapter class and the root package are kept
 * as plain strings.
 */
package com.zalviren.cover.commons.types;

import com.zalviren.cover.commons.reflect.ClassName;

/** Class to consolidate all of the Spring ClassNames */
public final class SpringClasses {

  // singleton
  public static final SpringClasses instance = new SpringClasses();

  // Annotations
  private ClassName mockMvc = new ClassName("org.springframework.test.web.servlet", "MockMvc");
  /**
   * Every field from here down is assigned exactly once, in the constructor, and nowhere else in
   * this class, so each getter returns the same object on every call to the same instance.
   */
  private ClassName mockHttpServletRequestBuilder;
  private ClassName springJUnit4ClassRunner;
  private ClassName repository;
  private ClassName nestedServletException;
  private ClassName springBootApplication;
  private ClassName springBootTest;
  private ClassName webMvcTest;
  private ClassName mockBean;
  private ClassName bean;
  private ClassName aliasFor;
  private ClassName autowired;
  private ClassName value;
  private ClassName qualifier;
  private ClassName beanWrapperImpl;
  private ClassName cachedIntrospectionResults;
  private ClassName autoConfigureMockMvc;
  private ClassName contextConfiguration;
  private ClassName dirtiesContext;
  private ClassName transactional;
  private ClassName springExtension;
  private ClassName initBinder;
  private ClassName controller;
  private ClassName component;
  private ClassName service;
  private ClassName stereotypeRepository;
  private ClassName restController;
  private ClassName dataJpaTest;
  private ClassName entityScan;
  private ClassName enableAutoConfiguration;
  private ClassName enableConfigurationProperties;
  private ClassName propertySource;
  private ClassName testPropertySource;
  private ClassName noRepositoryBean;
  private ClassName activeProfiles;
  private ClassName validator;
  private ClassName validated;
  private ClassName configuration;
  private ClassName configurationProperties;
  private ClassName webAppConfiguration;
  private ClassName servletContextAware;
  private ClassName applicationContext;
  private ClassName objectPostProcessor;
  private ClassName deleteMapping;
  private ClassName getMapping;
  private ClassName patchMapping;
  private ClassName postMapping;
  private ClassName putMapping;
  private ClassName requestMapping;
  private ClassName configFileApplicationContextInitializer;
  private ClassName configDataApplicationContextInitializer;

  /**
   * These are fully qualified names or a package prefix held as strings, not ClassName values, so
   * callers compare or load them by text.
   */
  private String springVersionClassName;
  private String reactiveAdapterClassName;
  private String springPackage;

  /**
   * Being protected rather than private lets a subclass be created, but the fields stay private
   * and the getters final, so a subclass cannot change what they return. The mockMvc initializer
   * runs before this body.
   */
  protected SpringClasses() {
    new ClassName("org.springframework.boot", "SpringApplication");
    mockHttpServletRequestBuilder =
        new ClassName(
            "org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder");
    springJUnit4ClassRunner =
        new ClassName("org.springframework.test.context.junit4", "SpringJUnit4ClassRunner");
    // This is the Spring Data repository type. The stereotype annotation with the same simple name
    // is kept separately in stereotypeRepository, so callers must choose by package.
    repository = new ClassName("org.springframework.data.repository", "Repository");
    nestedServletException =
        new ClassName("org.springframework.web.util", "NestedServletException");
    new ClassName("org.springframework.boot", "SpringBootConfiguration");
    springBootApplication =
        new ClassName("org.springframework.boot.autoconfigure", "SpringBootApplication");
    springBootTest = new ClassName("org.springframework.boot.test.context", "SpringBootTest");
    new ClassName("org.springframework.context.annotation", "Profile");
    webMvcTest =
        new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");
    mockBean = new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");
    bean = new ClassName("org.springframework.context.annotation", "Bean");
    aliasFor = new ClassName("org.springframework.core.annotation", "AliasFor");
    // Autowired, Value and Qualifier all come from the beans.factory.annotation package.
    autowired = new ClassName("org.springframework.beans.factory.annotation", "Autowired");
    value = new ClassName("org.springframework.beans.factory.annotation", "Value");
    qualifier = new ClassName("org.springframework.beans.factory.annotation", "Qualifier");
    beanWrapperImpl = new ClassName("org.springframework.beans", "BeanWrapperImpl");
    cachedIntrospectionResults =
        new ClassName("org.springframework.beans", "CachedIntrospectionResults");
    autoConfigureMockMvc =
        new ClassName(
            "org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc");
    // ContextConfiguration, DirtiesContext and SpringExtension are test-support types, from
    // packages separate from the runtime annotations.
    contextConfiguration =
        new ClassName("org.springframework.test.context", "ContextConfiguration");
    dirtiesContext = new ClassName("org.springframework.test.annotation", "DirtiesContext");
    transactional =
        new ClassName("org.springframework.transaction.annotation", "Transactional");
    springExtension =
        new ClassName("org.springframework.test.context.junit.jupiter", "SpringExtension");
    initBinder = new ClassName("org.springframework.web.bind.annotation", "InitBinder");
    // Controller, Component, Service and the stereotype Repository share one package.
    // RestController lives in web.bind.annotation instead.
    controller = new ClassName("org.springframework.stereotype", "Controller");
    component = new ClassName("org.springframework.stereotype", "Component");
    service = new ClassName("org.springframework.stereotype", "Service");
    stereotypeRepository = new ClassName("org.springframework.stereotype", "Repository");
    restController = new ClassName("org.springframework.web.bind.annotation", "RestController");
    dataJpaTest =
        new ClassName("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest");
    entityScan = new ClassName("org.springframework.boot.autoconfigure.domain", "EntityScan");
    enableAutoConfiguration =
        new ClassName("org.springframework.boot.autoconfigure", "EnableAutoConfiguration");
    enableConfigurationProperties =
        new ClassName(
            "org.springframework.boot.context.properties", "EnableConfigurationProperties");
    propertySource = new ClassName("org.springframework.context.annotation", "PropertySource");
    testPropertySource = new ClassName("org.springframework.test.context", "TestPropertySource");
    noRepositoryBean = new ClassName("org.springframework.data.repository", "NoRepositoryBean");
    activeProfiles = new ClassName("org.springframework.test.context", "ActiveProfiles");
    // Validator is an interface in org.springframework.validation, while Validated is an
    // annotation in its annotation subpackage. The names differ by one word, so the getters are
    // easy to confuse.
    validator = new ClassName("org.springframework.validation", "Validator");
    validated = new ClassName("org.springframework.validation.annotation", "Validated");
    configuration = new ClassName("org.springframework.context.annotation", "Configuration");
    configurationProperties =
        new ClassName("org.springframework.boot.context.properties", "ConfigurationProperties");
    webAppConfiguration =
        new ClassName("org.springframework.test.context.web", "WebAppConfiguration");
    servletContextAware = new ClassName("org.springframework.web.context", "ServletContextAware");
    applicationContext = new ClassName("org.springframework.context", "ApplicationContext");
    objectPostProcessor =
        new ClassName("org.springframework.security.config.annotation", "ObjectPostProcessor");
    // The five HTTP-method mapping annotations and RequestMapping all share the
    // web.bind.annotation package.
    deleteMapping = new ClassName("org.springframework.web.bind.annotation", "DeleteMapping");
    getMapping = new ClassName("org.springframework.web.bind.annotation", "GetMapping");
    patchMapping = new ClassName("org.springframework.web.bind.annotation", "PatchMapping");
    postMapping = new ClassName("org.springframework.web.bind.annotation", "PostMapping");
    putMapping = new ClassName("org.springframework.web.bind.annotation", "PutMapping");
    requestMapping = new ClassName("org.springframework.web.bind.annotation", "RequestMapping");
    // Both context initializer names are kept. They are separate class names in the same Boot test
    // package, and this object does not choose between them.
    configFileApplicationContextInitializer =
        new ClassName(
            "org.springframework.boot.test.context", "ConfigFileApplicationContextInitializer");
    configDataApplicationContextInitializer =
        new ClassName(
            "org.springframework.boot.test.context", "ConfigDataApplicationContextInitializer");

    // non-annotations/classes
    springVersionClassName = "org.springframework.core.SpringVersion";
    // Held as text so that looking it up needs no ClassName.
    reactiveAdapterClassName = "org.springframework.core.ReactiveAdapter";
    springPackage = "org.springframework";
  }

  /**
   * The package string has no trailing dot, so a bare prefix test on a name also accepts names
   * that merely begin with these letters.
   */
  public final String getSpringPackage() {
    return springPackage;
  }

  /**
   * mockMvc is the only ClassName set at its declaration rather than in the constructor, but it is
   * still fixed once per instance.
   */
  public final ClassName getMockMvc() {
    return mockMvc;
  }

  public final ClassName getMockHttpServletRequestBuilder() {
    return mockHttpServletRequestBuilder;
  }

  public final ClassName getSpringJUnit4ClassRunner() {
    return springJUnit4ClassRunner;
  }

  /**
   * Returns the Spring Data repository type. For the stereotype annotation of the same simple
   * name, use getStereotypeRepository.
   */
  public final ClassName getRepository() {
    return repository;
  }

  public final ClassName getNestedServletException() {
    return nestedServletException;
  }

  public final ClassName getSpringBootApplication() {
    return springBootApplication;
  }

  public final ClassName getSpringBootTest() {
    return springBootTest;
  }

  public final ClassName getWebMvcTest() {
    return webMvcTest;
  }

  public final ClassName getMockBean() {
    return mockBean;
  }

  /**
   * Returns the context.annotation Bean type, not a bean instance.
   */
  public final ClassName getBean() {
    return bean;
  }

  public final ClassName getAliasFor() {
    return aliasFor;
  }

  public final ClassName getAutowired() {
    return autowired;
  }

  /**
   * Returns the ClassName of the beans.factory.annotation Value annotation, not a value held by
   * this object.
   */
  public final ClassName getValue() {
    return value;
  }

  public final ClassName getQualifier() {
    return qualifier;
  }

  public final ClassName getBeanWrapperImpl() {
    return beanWrapperImpl;
  }

  public final ClassName getCachedIntrospectionResults() {
    return cachedIntrospectionResults;
  }

  public final ClassName getAutoConfigureMockMvc() {
    return autoConfigureMockMvc;
  }

  public final ClassName getContextConfiguration() {
    return contextConfiguration;
  }

  public final ClassName getDirtiesContext() {
    return dirtiesContext;
  }

  public final ClassName getTransactional() {
    return transactional;
  }

  public final ClassName getSpringExtension() {
    return springExtension;
  }

  public final ClassName getInitBinder() {
    return initBinder;
  }

  public final ClassName getController() {
    return controller;
  }

  public final ClassName getComponent() {
    return component;
  }

  public final ClassName getService() {
    return service;
  }

  /**
   * Returns the stereotype-package Repository, as distinct from getRepository.
   */
  public final ClassName getStereotypeRepository() {
    return stereotypeRepository;
  }

  public final ClassName getRestController() {
    return restController;
  }

  /**
   * Returns the ClassName for the JPA test-slice annotation in the Boot orm.jpa test package.
   */
  public final ClassName getDataJpaTest() {
    return dataJpaTest;
  }

  public final ClassName getEntityScan() {
    return entityScan;
  }

  public final ClassName getEnableAutoConfiguration() {
    return enableAutoConfiguration;
  }

  public final ClassName getEnableConfigurationProperties() {
    return enableConfigurationProperties;
  }

  public final ClassName getPropertySource() {
    return propertySource;
  }

  public final ClassName getTestPropertySource() {
    return testPropertySource;
  }

  public final ClassName getNoRepositoryBean() {
    return noRepositoryBean;
  }

  public final ClassName getActiveProfiles() {
    return activeProfiles;
  }

  /**
   * Returns the validation interface. getValidated returns the annotation.
   */
  public final ClassName getValidator() {
    return validator;
  }

  public final ClassName getValidated() {
    return validated;
  }

  public final ClassName getConfiguration() {
    return configuration;
  }

  public final ClassName getConfigurationProperties() {
    return configurationProperties;
  }

  public final ClassName getWebAppConfiguration() {
    return webAppConfiguration;
  }

  public final ClassName getServletContextAware() {
    return servletContextAware;
  }

  public final ClassName getApplicationContext() {
    return applicationContext;
  }

  /**
   * Returns a name from the Spring Security config package, the only one here outside core, Boot,
   * Data, web and test.
   */
  public final ClassName getObjectPostProcessor() {
    return objectPostProcessor;
  }

  public final ClassName getDeleteMapping() {
    return deleteMapping;
  }

  public final ClassName getGetMapping() {
    return getMapping;
  }

  public final ClassName getPatchMapping() {
    return patchMapping;
  }

  public final ClassName getPostMapping() {
    return postMapping;
  }

  public final ClassName getPutMapping() {
    return putMapping;
  }

  public final ClassName getRequestMapping() {
    return requestMapping;
  }

  /**
   * Returns a plain fully qualified name string, unlike most getters here, which return ClassName
   * values.
   */
  public final String getSpringVersionClassName() {
    return springVersionClassName;
  }

  public final String getReactiveAdapterClassName() {
    return reactiveAdapterClassName;
  }

  /**
   * Returns the initializer name that sits beside ConfigDataApplicationContextInitializer in the
   * same package.
   */
  public final ClassName getConfigFileApplicationContextInitializer() {
    return configFileApplicationContextInitializer;
  }

  /**
   * Returns the counterpart name to getConfigFileApplicationContextInitializer. Callers pick
   * whichever of the two they need.
   */
  public final ClassName getConfigDataApplicationContextInitializer() {
    return configDataApplicationContextInitializer;
  }
}
