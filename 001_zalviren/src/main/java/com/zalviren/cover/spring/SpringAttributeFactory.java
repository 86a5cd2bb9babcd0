/*
 * Turns Spring attributes into runnable test lifecycles and reads them back from JSON. `fromJson`
 * dispatches on "attributeKind" to build a `SpringTestAttribute`, a `SpringMockBeanAttribute` or a
 * `SpringFrameworkAttribute`. `transform` adjusts a test attribute to what the proxy's class
 * loader can load, then narrows its context locations through `resolveTestAttribute`. That
 * narrowing calls `attributeFor` once per candidate location, so it starts a real application
 * context each time. The proxy and Mockito proxy are taken from suppliers, and all steps share the
 * proxy's class loader.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.function.Suppliers;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.executor.DefaultLifecycle;
import com.zalviren.tir.executor.Lifecycle;
import com.zalviren.tir.mocking.TransactionHandle;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;

public class SpringAttributeFactory implements AttributeFactory {

  private static final Logger logger = LogSupport.getLogger(SpringAttributeFactory.class);

  /**
   * Read on each use; with the class-loader constructor it is memoized, so the proxy is created on
   * the first `get` and reused by `attributeFor`, `isLoadable` and `transform`.
   */
  private final Supplier<SpringProxy> proxySupplier;
  /**
   * May supply null when the isolation factory has no Mockito proxy; that value is passed straight
   * to `createMockBean`.
   */
  private final Supplier<MockitoProxy> mockitoProxySupplier;
  /**
   * Used only when building the mock bean attribute at the end of `transform`; the other call
   * sites create their own `ClassFilter`.
   */
  private final ClassFilter classFilter = new ClassFilter();
  private final ScanStrategy scanStrategy = ScanStrategy.INSTANCE;

  /**
   * Static and shared by all instances: it caps how many context locations `resolveTestAttribute`
   * tries, and it is the threshold for the note in `formatFailures`.
   */
  private static int maxLocations = 15;

  public SpringAttributeFactory(
      Supplier<SpringProxy> proxySupplier,
      Supplier<MockitoProxy> mockitoProxySupplier) {
    this.proxySupplier = proxySupplier;
    this.mockitoProxySupplier = mockitoProxySupplier;
  }

  public SpringAttributeFactory(ClassLoader classLoader) {
    this.proxySupplier = Suppliers.memoize(() -> SpringProxy.create(classLoader));
    this.mockitoProxySupplier =
        Suppliers.memoize(
            () -> IsolationProxyFactory.getInstance(classLoader).getMockitoProxy().orElse(null));
  }

  @Override
  public final boolean isValid(Attribute attribute) {
    return attribute instanceof SpringTestAttribute
        || attribute instanceof SpringFrameworkAttribute;
  }

  /**
   * The framework attribute needs no context, so it gets a plain lifecycle; only a test attribute
   * starts a Spring context here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final Lifecycle attributeFor(Attribute attribute, String testMethod) {
    if (attribute instanceof SpringFrameworkAttribute) {
      return new DefaultLifecycle();
    }
    if (!(attribute instanceof SpringTestAttribute)) {
      throw new IllegalArgumentException("Attribute is not accepted by Spring DI framework");
    }
    SpringTestAttribute springTestAttribute = (SpringTestAttribute) attribute;
    // Builds a generation context from the attribute alone; the declared fields it yields are the
    // beans that must be obtainable below.
    GenerationContext ctx =
        springTestAttribute.applyTo(
            new GenerationContext(), new ClassFilter(), /* isUserDefined= */ false);
    SpringProxy springProxy = proxySupplier.get();
    ClassLoader classLoader = springProxy.getClassLoader();
    // A null loader means the proxy never came up, so this fails before any context creation is
    // attempted.
    if (classLoader == null) {
      throw new BaseException(
          new SpringContextCreationMessage(
              "Spring proxy has not been initialized",
              new MissingSpringComponentMessage(null)));
    }
    ApplicationContext context;
    try {
      context = SpringContextFactory.createContext(springProxy, ctx, testMethod, classLoader);
    } catch (PropertyResolveException exception) {
      throw new BaseException(
          new SpringValueLookupMessage(
              exception.getField().toString(),
              ApplicationPropertiesSource.propertyFileNames(springTestAttribute.getProfiles()),
              ApplicationPropertiesSource.baseNames(springTestAttribute.getPropertySources())));
    }

    TransactionHandle transactionHandle =
        TransactionHandle.create(
            context, springProxy.getIsolatedTypes(), ctx.getClassAnnotations());
    SpringDependencyInjectionContext injectionContext =
        new SpringDependencyInjectionContext(transactionHandle, context);
    List<FieldDeclaration2> dependencies = new ArrayList<>();
    // Each declared field gets a mock bean. Fields for which the injection context returns null
    // are collected rather than failing on the first one, so one exception names every missing
    // bean type.
    for (FieldDeclaration2 field : ctx.getDeclaredFields()) {
      Object bean = injectionContext.createMockBean(field, mockitoProxySupplier.get());
      if (bean == null) {
        dependencies.add(field);
      }
    }
    if (dependencies.size() > 0) {
      List<String> classNames =
          dependencies.stream()
              .map(field -> TypeTerms.getClassName(field.getType()))
              .collect(Collectors.toList());
      throw new BaseException(
          new SpringBeanLookupMessage(
              SpringTestContextBuilder.buildFrom(ctx, testMethod).toString(), classNames));
    }

    // The injection context is the lifecycle, so callers resolve beans against the context created
    // above.
    return injectionContext;
  }

  /**
   * Each element is cast to String while iterating; a non-string element raises
   * `ClassCastException`.
   */
  private static List<String> toStringList(JSONArray jsonArray) {
    List<String> result = new ArrayList<>();
    for (String property : (Iterable<String>) jsonArray) {
      result.add(property);
    }
    return result;
  }

  @Override
  @SneakyThrows
  public final Optional<Attribute> fromJson(JSONObject params, ClassLoaderProvider provider) {
    String attributeName = (String) params.get("attributeKind");
    if (attributeName.equals("SpringTest")) {
      return Optional.of(readSpringTestAttribute(params, provider));
    } else if (attributeName.equals("Spring")) {
      // "Spring" is a test attribute plus the list of dependencies to mock, so it reuses the same
      // reader.
      SpringTestAttribute testAttribute = readSpringTestAttribute(params, provider);
      List dependenciesToMock =
          SpringBeanSpec.fromJsonArray(provider, (JSONArray) params.get("dependenciesToMock"));
      return Optional.of(new SpringMockBeanAttribute(testAttribute, dependenciesToMock));
    } else if (attributeName.equals("SpringFramework")) {
      SpringFrameworkAttribute.Builder builder = new SpringFrameworkAttribute.Builder();
      JSONArray mockingArray = (JSONArray) params.get("toMock");
      for (Object object : mockingArray) {
        JSONObject mocking = (JSONObject) object;
        SpringBeanSpec spec = SpringBeanSpec.fromJson(provider, (JSONObject) mocking.get("dependency"));
        JSONObject jsonInjectionPoint = (JSONObject) mocking.get("injectionPoint");
        InjectionStrategy strategy;
        String kind = (String) jsonInjectionPoint.get("kind");
        if (kind.equals("constructor")) {
          strategy = new InjectionStrategy.ConstructorStrategy();
        } else if (kind.equals("field")) {
          String fieldName = (String) jsonInjectionPoint.get("fieldName");
          strategy = new InjectionStrategy.FieldStrategy(fieldName);
        } else if (kind.equals("setter")) {
          // The setter is found by its declaring class name, method name and the parameter types
          // resolved through the provider. A mismatch surfaces as `NoSuchMethodException`.
          String clazz = (String) jsonInjectionPoint.get("class");
          List<Class<?>> parameterTypes = new ArrayList<>();
          JSONArray parameters = (JSONArray) jsonInjectionPoint.get("parameters");
          for (String parameter : (Iterable<String>) parameters) {
            parameterTypes.add(provider.resolveType(parameter).toRuntimeType().getRawClass());
          }
          String setterName = (String) jsonInjectionPoint.get("name");
          Method method = provider.getClassLoader().loadClass(clazz).getDeclaredMethod(setterName, parameterTypes.toArray(new Class[0]));
          strategy = new InjectionStrategy.SetterStrategy(method);
        } else if (kind.equals("collection")) {
          strategy = new InjectionStrategy.CollectionStrategy();
        } else {
          // Any kind not matched above is treated as a value field; the assertion only checks this
          // when assertions are enabled.
          assert kind.equals("valueField") : String.format("Expected %s is valueField", kind);
          String fieldName = (String) jsonInjectionPoint.get("fieldName");
          strategy = new InjectionStrategy.ValueFieldStrategy(fieldName);
        }
        builder.add(spec, strategy);
      }
      return Optional.of(builder.build());
    }
    return Optional.empty();
  }

  @Override
  public final Attribute transform(
      ClassTypeTerm classToBeTested,
      Attribute springAttribute,
      Predicate<TypeDescriptor2> classFilterPredicate) {
    if (springAttribute instanceof SpringFrameworkAttribute) {
      return springAttribute;
    } else if (!(springAttribute instanceof SpringTestAttribute)) {
      throw new IllegalArgumentException(
          "Spring dependency injection framework should be used with corresponding attribute");
    }
    SpringTestAttribute springTestAttribute = (SpringTestAttribute) springAttribute;
    // These three checks modify the passed attribute in place, before resolution. Each one drops a
    // feature whose annotation class cannot be loaded from the proxy's class loader.
    if (!isLoadable(scanStrategy.getEntityScan())) {
      // Without entity scan support on the class path the entity scan is dropped.
      springTestAttribute.clearEntityScan(null);
    }
    // A repository test without `DataJpaTest` support becomes a plain Spring unit test. It is
    // marked transactional, and the next check turns that off again if `Transactional` is also
    // missing.
    if (!isLoadable(scanStrategy.getDataJpaTest())
        && springTestAttribute.getTestKind() == SpringTestAttribute.TestKind.REPOSITORY_TEST_KIND) {
      springTestAttribute.setTestKind(SpringTestAttribute.TestKind.SPRING_UNIT_TEST_KIND);
      springTestAttribute.setTransactional(true);
    }
    if (springTestAttribute.isTransactional() && !isLoadable(scanStrategy.getTransactional())) {
      springTestAttribute.setTransactional(false);
    }
    try {
      // The raw package name of the class under test is passed as the `testMethod` argument of
      // `resolveTestAttribute`. Resolution mutates the same attribute object, so its effects are
      // visible through `springAttribute`.
      springTestAttribute = resolveTestAttribute(springTestAttribute, classToBeTested, TypeTerms.getRawClassPackageName(classToBeTested));
    } catch (BaseException impossibleToResolve) {
      // A mock bean attribute tolerates an unresolved context, because the context starter below
      // retries with its own mocks.
      if (!(springAttribute instanceof SpringMockBeanAttribute)) {
        throw impossibleToResolve;
      }
      // Not rethrown for mock bean attributes.
    }
    if (!(springAttribute instanceof SpringMockBeanAttribute)) {
      return springAttribute;
    }
    SpringMockBeanAttribute monitor = (SpringMockBeanAttribute) springAttribute;
    SpringMockBeanAttributeBuilder builder = new SpringMockBeanAttributeBuilder();
    builder.copyFrom(monitor);

    // The test kind decides both how the context starter runs and how the final attribute is
    // built.
    boolean isSpringBootTest = monitor.getTestKind().equals(SpringTestAttribute.TestKind.SPRING_BOOT_TEST_KIND);

    SpringContextStarter contextStarter =
        new SpringContextStarter(new ClassFilter(), proxySupplier.get(), classFilterPredicate);
    // An empty result means the context started, so the builder holds the state needed for the
    // final attribute.
    Optional<BaseMessage> failure =
        contextStarter.startWithRetries(builder, classToBeTested, isSpringBootTest);
    if (failure.isPresent()) {
      throw new BaseException(failure.get());
    }
    return builder.buildMockBeanAttribute(classToBeTested.toRuntimeType(), classFilter, isSpringBootTest);
  }

  /**
   * Any `Exception` while loading, such as `ClassNotFoundException`, counts as not loadable.
   */
  private boolean isLoadable(ClassName name) {
    try {
      proxySupplier.get().getClassLoader().loadClass(name.getClassName());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private SpringTestAttribute resolveTestAttribute(
      SpringTestAttribute springTestAttribute, ClassTypeTerm classToBeTested, String testMethod) {
    // This is the attribute's own location set. It is cleared and refilled in the loop, so the
    // attribute is tried with one location at a time.
    final Set<String> contextLocations =
        springTestAttribute.getContextConfiguration().getLocations();
    // Only the first `maxLocations` entries in the set's iteration order are tried; with 20
    // locations, 15 are tried.
    List<String> contextFilesToTry = contextLocations.stream().limit(maxLocations).collect(Collectors.toList());
    // Try and resolve the context references to one spring configuration file out of several
    BeanReference injectionReference = new BeanReference(classToBeTested, /* attribute= */ null);
    // Replace the multi-file context with only one file
    Map<String, BaseMessage> failures = new LinkedHashMap<>();
    for (String locationFile : contextFilesToTry) {
      contextLocations.clear();
      contextLocations.add(locationFile);
      try {
        // Each attempt starts a full context through `attributeFor`. A failure is recorded for
        // that location and the next one is tried.
        Lifecycle lifecycle = attributeFor(springTestAttribute, testMethod);
        if (lifecycle.resolve(injectionReference) == null) {
          failures.put(locationFile,
              new SpringBeanLookupMessage(springTestAttribute.toString(), Collections.singletonList(injectionReference.toString())));
          continue;
        }
        // If the context that succeeded also provides a `PlatformTransactionManager`, the
        // attribute becomes transactional. The location set is then left holding only the winning
        // file.
        if (lifecycle.resolve(
                new BeanReference(
                    TypeDescriptor2.of(proxySupplier.get().getIsolatedTypes().PlatformTransactionManager()),
                    /* attribute= */ null)) != null) {
          springTestAttribute.setTransactional(true);
        }
        return springTestAttribute;
      } catch (BaseException exception) {
        failures.put(locationFile, exception.getBaseMessage());
      }
    }
    // No resolved file found, give up on changing attribute and restore original
    contextLocations.clear();
    // The set is refilled only with the tried locations, so entries past the cap are not put back.
    contextLocations.addAll(contextFilesToTry);
    logger.debug(formatFailures(failures));
    // `LinkedHashMap` keeps insertion order, so the first location's failure is thrown. With no
    // locations, nothing is recorded and the attribute is returned unchanged.
    Optional<BaseMessage> aFailure = failures.values().stream().findFirst();
    if (aFailure.isPresent()) {
      throw new BaseException(aFailure.get());
    } else {
      return springTestAttribute;
    }
  }

  /**
   * Builds a two-column table whose columns are right-aligned to widths 30 and 90.
   */
  private static String formatFailures(Map<String, BaseMessage> failures) {
    StringBuilder builder =
        new StringBuilder(
            String.format("%30s | %90s%n", "Xml configuration location tried", "failure reason"));
    for (Map.Entry<String, BaseMessage> entry : failures.entrySet()) {
      String message = entry.getValue().getMessage();
      int maxMessageLength = 90;
      // A 120-character message becomes its first 90 characters plus " ... (30 more)". That cell
      // then exceeds 90 and is not padded.
      if (message.length() > maxMessageLength) {
        message = String.format("%s ... (%d more)", message.substring(0, maxMessageLength), message.length() - maxMessageLength);
      }
      builder.append(String.format("%30s | %90s%n", entry.getKey(), message));
    }
    // At most `maxLocations` failures are recorded, so this note appears exactly when every tried
    // location failed at the cap, 15 by default.
    if (failures.size() >= maxLocations) {
      builder.append("Ignoring other locations because there are more than ").append(maxLocations);
    }
    return builder.toString();
  }

  /**
   * Unboxing throws `NullPointerException` when a boolean key is missing. An unknown "testKind"
   * name makes `valueOf` throw `IllegalArgumentException`.
   */
  private SpringTestAttribute readSpringTestAttribute(JSONObject params, ClassLoaderProvider provider) {
    TestContextSettings contextSettings =
            TestContextSettings.fromJson((JSONObject) params.get("contextConfigurationParameters"), provider);
    return new SpringTestAttribute(
            contextSettings,
            toStringList((JSONArray) params.get("propertySources")),
            toStringList((JSONArray) params.get("testPropertySources")),
            toStringList((JSONArray) params.get("springProfiles")),
            SpringBeanSpec.fromJsonArray(provider, (JSONArray) params.get("dependenciesToAutowire")),
            ((Boolean) params.get("transactional"))
                .booleanValue(),
            ((Boolean) params.get("allowBeanDefinitionOverriding"))
                .booleanValue(),
            (String) params.get("entityScan"),
            SpringTestAttribute.TestKind.valueOf((String) params.get("testKind")),
            loadClasses((JSONArray) params.get("controllerClasses"), provider),
            ((Boolean) params.get("hasWebAppConfiguration")).booleanValue());
  }

  /**
   * A class name that the provider's loader cannot find escapes as an undeclared
   * `ClassNotFoundException`.
   */
  @SneakyThrows
  private static List<Class<?>> loadClasses(JSONArray controllerClasses, ClassLoaderProvider provider) {
    List<Class<?>> classes = new ArrayList<>();
    for (Object controllerClass : controllerClasses) {
      String className = (String) controllerClass;
      classes.add(provider.getClassLoader().loadClass(className));
    }
    return classes;
  }
}
