/*
 * Repeatedly tries to start a Spring test context for a class. After each failure it grows the set
 * of mock beans and property sources, and it stops when the start succeeds, nothing new can be
 * added, or 1000 attempts have been made. Each round asks SpringMockBeanAttributeBuilder for the
 * current mocks, applies them to a fresh GenerationContext, and builds a SpringTestContextBuilder.
 * That builder is started through the SpringProxy with the isolation class loader as the thread's
 * context loader. Each failure kind goes to a helper that adds a mock for an uninstantiable bean
 * class, properties for an unresolved value, or mocks for missing bean types. Each helper reports
 * whether a retry could help. The result is empty on success, or a message describing the last
 * failure.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.BeanSetInfo;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SpringContextStarter {
  private static final Logger logger = LogSupport.getLogger(SpringContextStarter.class);

  /**
   * Handed to the mock bean builder and to applyTo on every round.
   */
  private final ClassFilter classFilter;
  private final SpringProxy springProxy;
  /** Used to limit the mocks added by SpringContextStarter to some meaningful subset of classes. */
  private final Predicate<TypeDescriptor2> beanFilter;

  public SpringContextStarter(
      ClassFilter classFilter, SpringProxy springProxy, Predicate<TypeDescriptor2> beanFilter) {
    this.classFilter = classFilter;
    this.springProxy = springProxy;
    this.beanFilter = beanFilter;
  }

  /**
   * Attempts to start a JUnit spring support context with the given test-class definition.
   *
   * <p>For each iteration, Spring is tried, finding missing beans or bean classes, and attempting
   * creation. This is done until all beans are found or until a) context creation fails, or b) some
   * limiting number of attempts has exceeded.
   */
  @CallsUserCodeUnprotected
  public final Optional<BaseMessage> startWithRetries(
      SpringMockBeanAttributeBuilder mockBeanBuilder, ClassTypeTerm def, boolean includeDependencies) {

    // The pre-increment in the loop condition counts completed rounds, so the context is started
    // at most 1000 times.
    final int maxRetries = 1000;
    int retries = 0;
    boolean retry;
    // exception and contextBuilder keep the last round's values for the report after the loop; a
    // successful start returns from inside the loop instead.
    Exception exception;
    SpringTestContextBuilder contextBuilder;

    final ClassLoader classLoader = springProxy.getClassLoader();
    // A null loader means the proxy was built without an isolation proxy factory; this throws
    // instead of returning a message.
    if (classLoader == null) {
      throw new BaseException(
          new SpringContextCreationMessage(
              "Spring proxy has not been initialized",
              new MissingSpringComponentMessage(null)));
    }

    do {
      WatchdogTimer.stop();

      SpringMockBeanAttribute newMockBeans =
          mockBeanBuilder.buildMockBeanAttribute(def.toRuntimeType(), classFilter, includeDependencies);

      // A fresh GenerationContext each round means only the current mock set is applied, with
      // nothing carried over from earlier rounds.
      GenerationContext augmentedDef = newMockBeans.applyTo(new GenerationContext(), classFilter, includeDependencies);

      // Create new context builder
      contextBuilder = SpringTestContextBuilder.buildFrom(augmentedDef, TypeTerms.getRawClassPackageName(def));

      // Copies the new set back into the builder so additions made after a failure extend it.
      mockBeanBuilder.copyFrom(newMockBeans);

      retry = false;
      // Saved so the finally block restores the caller's context loader whether the start succeeds
      // or throws.
      final ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
      try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup startupPolicy =
          new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
        // Start the context with the isolation class loader as the context class loader.
        Thread.currentThread().setContextClassLoader(classLoader);
        contextBuilder.startContext(springProxy, classLoader);
        return Optional.empty();
      } catch (BeanInstantiationException e) {
        exception = e;

        Optional<Class<?>> resolveClass = resolveBeanClass(e, classLoader);

        if (resolveClass.isPresent()) {
          Class<?> beanClass = resolveClass.get();
          // The resolved class is mocked with no bean name; retry is true only if addMockBean
          // reports a change, so an unresolvable class or a repeated mock ends the loop.
          retry = mockBeanBuilder.addMockBean(beanClass, null);
        }
      } catch (PropertyResolveException e) {
        exception = e;
        Bound beanType = def.toRuntimeType();
        // This helper either returns true or throws, so a property failure never ends the loop
        // quietly.
        retry = addPropertiesContextAndMocks(e, mockBeanBuilder, newMockBeans, beanType);
      } catch (MissingBeanException beanException) {
        exception = beanException;
        Bound beanType = def.toRuntimeType();
        // The bean filter limits which missing types receive mocks; retry stays false when nothing
        // was added.
        retry =
            addMocks(
                beanException.getMissingBeans(),
                mockBeanBuilder,
                newMockBeans,
                beanType,
                descriptor -> beanFilter.test(descriptor));
      } catch (LibraryLinkageException | IllegalStateException e) {
        // Some other error occurred, we'll give up now
        exception = e;
        retry = false;
      } finally {
        Thread.currentThread().setContextClassLoader(previousContextClassLoader);
      }
    } while (retry && ++retries < maxRetries);

    // A final missing-bean failure gets the same lookup message that SpringContextFactory builds;
    // every other failure becomes a creation message.
    if (exception instanceof MissingBeanException) {
      MissingBeanException beanException = (MissingBeanException) exception;
      return Optional.of(SpringContextFactory.buildBeanLookupMessage(contextBuilder, beanException));
    }
    return Optional.of(new SpringContextCreationMessage(Objects.toString(contextBuilder.toString()), exception));
  }

  private static Optional<Class<?>> resolveBeanClass(
      BeanInstantiationException e,
      final ClassLoader classLoader) {

    // A class carried by the exception is used directly.
    Class<?> resolveClass = e.getBeanClass();
    if (resolveClass != null) {
      return Optional.of(resolveClass);
    }
    // Derive the class name from the resource path
    String resource = e.getResource();
    if (resource == null) {
      return Optional.empty();
    }
    // Turns a resource path into a class name, e.g. "com/x/AppConfig.class" becomes
    // "com.x.AppConfig".
    String replace = resource.replace(".class", "");
    String cleanClassName = replace.replace('/', '.');
    try {
      Class<?> clazz = classLoader.loadClass(cleanClassName);
      // Scans the loaded class's annotated methods and returns the return type recorded under the
      // exception's bean name; the result is empty when that name is absent or the class can't be
      // loaded.
      AnnotatedMethodCollector an = AnnotatedMethodCollector.scan(clazz);
      return Optional.ofNullable(an.returnTypes.get(e.getBeanName()));
    } catch (ClassNotFoundException nofound) {
      // The class can't be resolved
      return Optional.empty();
    }
  }

  /**
   * Adds mocks for the missing beans. Returns _true_ if anything was added, so that a retry may
   * help.
   */
  private boolean addMocks(
      BeanSetInfo toMock,
      SpringMockBeanAttributeBuilder mockBeanBuilder,
      SpringMockBeanAttribute newMockBeans,
      Bound beanType,
      Predicate<TypeDescriptor2> mockFilter) {
    // A property source is added only when the current mock set has none and some missing type
    // requires injection. It is loaded with the raw bean class's loader and the current profiles.
    boolean configurationAdded = false;
    // Without property sources, add the configuration when a missing bean type requires injection.
    if (newMockBeans.getPropertySources().isEmpty() &&
        toMock.getBeanTypes().stream().anyMatch(SpringAnnotations::requiresInjection)) {
      mockBeanBuilder.addPropertySource(
          ApplicationPropertiesSource.loadProperties(
              beanType.getRawClass().getClassLoader(), newMockBeans.getProfiles()));
      configurationAdded = true;
    }

    // Returns true if either mocks or the property source were added.
    boolean beansAdded = mockBeanBuilder.addMocksForClasses(mockFilter, toMock.getBeanTypes());
    boolean anyAdded = beansAdded || configurationAdded;
    // Beans known only by name cannot be mocked, so they are logged and don't affect the result.
    if (!toMock.getNameOnlyBeans().isEmpty()) {
      String nameList = toMock.getNameOnlyBeans().stream().collect(Collectors.joining(", "));
      logger.debug("Beans of unknown type can't be resolved: " + nameList);
    }
    return anyAdded;
  }

  /**
   * Adds property sources for the active profiles. Returns _true_ if they were added, and throws a
   * value lookup message otherwise.
   */
  private boolean addPropertiesContextAndMocks(
      PropertyResolveException e,
      SpringMockBeanAttributeBuilder mockBeanBuilder,
      SpringMockBeanAttribute newMockBeans,
      Bound beanType) {

    // The expected file names are computed first so the failure message can list them.
    List<String> configFiles = ApplicationPropertiesSource.propertyFileNames(newMockBeans.getProfiles());
    // If no property source could be added, retrying can't help. A value lookup message is thrown
    // instead, naming the insertion point, the expected files and the base names of the sources
    // already present.
    if (!mockBeanBuilder.addPropertySource(
        ApplicationPropertiesSource.loadProperties(
            beanType.getRawClass().getClassLoader(), newMockBeans.getProfiles()))) {
      throw new BaseException(
          new SpringValueLookupMessage(
              e.getInsertionPointDescription(),
              configFiles,
              newMockBeans.getPropertySources().stream()
                  .map(ApplicationPropertiesSource::baseName)
                  .collect(Collectors.toList())));
    }
    return true;
  }
}
