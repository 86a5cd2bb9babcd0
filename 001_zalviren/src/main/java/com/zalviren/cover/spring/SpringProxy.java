package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.proxy.defaults.EmptyObjectConstructor;
import com.zalviren.cover.spring.proxy.defaults.NullIsolatedTypes;
import com.zalviren.cover.spring.proxy.defaults.NullSpringFactories;
import com.zalviren.cover.isolation.IsolationProxyFactory;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Basic collection of proxy-factories for the isolation class-loader.
 *
 * <p>Delegates spring into the isolation class loader.
 */
public class SpringProxy {
  private static final Logger logger = LogSupport.getLogger(SpringProxy.class);

  @Nullable private final IsolationProxyFactory proxyFactory;
  /**
   * Starts dirty so that the first createTestContext call builds a clean context instead of
   * reusing one.
   */
  private boolean contextDirty = true;
  private final SpringObjectConstructor springConstructor;
  private final SpringFactories springFactories;
  private final IsolatedTypes isolatedTypes;

  // Problems met while creating the proxies are gathered here.
  private List<BaseMessage> creationErrors;

  /**
   * Instances come only from create, which fills every field with either a created factory or its
   * default.
   */
  private SpringProxy(
      @Nullable IsolationProxyFactory proxyFactory,
      SpringObjectConstructor springConstructor,
      SpringFactories springFactories,
      IsolatedTypes isolatedTypes,
      List<BaseMessage> creationErrors) {
    this.proxyFactory = proxyFactory;
    this.springConstructor = springConstructor;
    this.springFactories = springFactories;
    this.isolatedTypes = isolatedTypes;
    this.creationErrors = creationErrors;
  }

  public final SpringObjectConstructor getSpringConstructor() {
    return springConstructor;
  }

  public final SpringFactories getSpringFactories() {
    return springFactories;
  }

  @Nullable
  public final ClassLoader getClassLoader() {
    // Null for a non-Spring project or when configureInstance failed, since proxyFactory is then
    // never set.
    return (proxyFactory != null) ? proxyFactory.getIsolationClassLoader() : null;
  }

  public final IsolatedTypes getIsolatedTypes() {
    return isolatedTypes;
  }

  /**
   * Creates a new @{code SpringProxy} targeting the target project classloader. Selects the right
   * version of the proxies based on the target project's Spring version.
   *
   * @param targetClassLoader The class-loader to the target project.
   * @return New instance
   */
  public static SpringProxy create(ClassLoader targetClassLoader) {
    SpringVersion springVersion = SpringVersion.check(targetClassLoader);

    // Set reasonable defaults
    SpringObjectConstructor springConstructor = new EmptyObjectConstructor();
    IsolatedTypes isolatedTypes = new NullIsolatedTypes();
    SpringFactories springFactories = new NullSpringFactories();
    IsolationProxyFactory proxyFactory = null;

    // A non-Spring project gets the defaults, no proxy factory and an immutable empty error list,
    // so nothing is ever loaded into an isolation class loader.
    if (springVersion.equals(SpringVersion.NON_SPRING)) {
      return new SpringProxy(
          proxyFactory, springConstructor, springFactories, isolatedTypes, Collections.emptyList());
    }

    List<BaseMessage> creationErrors = new ArrayList<>();
    // LinkageError is caught as well as RuntimeException, so classes missing from the target
    // classpath are recorded as a message instead of aborting creation.
    try {
      proxyFactory =
          IsolationProxyFactory.configureInstance(
              targetClassLoader, new ReverseProxyFactoryImpl());
    } catch (LinkageError | RuntimeException e) {
      creationErrors.add(toMissingComponentMessage(e));
    }

    if (proxyFactory != null) {
      // Only SPRING_4 and SPRING_5 get a proxied object constructor; any other Spring version
      // keeps the EmptyObjectConstructor default.
      if (springVersion.equals(SpringVersion.SPRING_5)
          || springVersion.equals(SpringVersion.SPRING_4)) {
        try {
          springConstructor =
              proxyFactory.createFactory(IsolationProxyFactory.FactoryType.SpringObjectConstructor);
        } catch (LinkageError | RuntimeException e) {
          creationErrors.add(toMissingComponentMessage(e));
        }
      }
      // Each factory is created in its own try, so one failure leaves its default in place and
      // does not stop the remaining factories.
      try {
        isolatedTypes = proxyFactory.createFactory(IsolationProxyFactory.FactoryType.IsolatedTypes);
      } catch (LinkageError | RuntimeException e) {
        creationErrors.add(toMissingComponentMessage(e));
      }
      try {
        springFactories =
            proxyFactory.createFactory(IsolationProxyFactory.FactoryType.SpringFactories);
      } catch (LinkageError | RuntimeException e) {
        creationErrors.add(toMissingComponentMessage(e));
      }

      // Load and initialize these classes in the target class loader up front.
      initializeClass(ScanStrategy.INSTANCE.getBeanWrapperImpl(), targetClassLoader);
      // Preloading runs only when the proxy factory exists; a missing class is ignored by
      // initializeClass.
      initializeClass(ScanStrategy.INSTANCE.getCachedIntrospectionResults(), targetClassLoader);
    }

    return new SpringProxy(
        proxyFactory, springConstructor, springFactories, isolatedTypes, creationErrors);
  }

  private static MissingSpringComponentMessage toMissingComponentMessage(Throwable e) {
    return new MissingSpringComponentMessage(e);
  }

  /**
   * Calls the {@link SpringFactories#makeTestContext} method of the used {@link SpringFactories}
   * instance. The start fails with the checked exceptions that SpringContextStarter retries on.
   */
  public final ApplicationContext createTestContext(Class<?> targetObject)
      throws BeanInstantiationException, MissingBeanException, LibraryLinkageException {
    // A clean context is built once after each dirty mark; later calls reuse it through
    // makeTestContext until markContextDirty is called again.
    if (!contextDirty) {
      return springFactories.makeTestContext(targetObject);
    } else {
      contextDirty = false;
      return springFactories.makeCleanTestContext(targetObject);
    }
  }

  /** Marks the context as dirty, forcing it to be rebuilt for the next test. */
  public final void markContextDirty() {
    contextDirty = true;
  }

  /** Loads and initializes the given class in the given class loader, ignoring a missing class. */
  private static void initializeClass(ClassName toBeInitialized, ClassLoader targetClassLoader) {
    // Passing true runs the static initializers now; only ClassNotFoundException is absorbed, so
    // an initializer failure still propagates.
    try {
      Class.forName(toBeInitialized.getQualifiedClassName(), true, targetClassLoader);
      // Gracious if this throws, target classpath may no longer contain the class...
    } catch (ClassNotFoundException e) {
      e.getMessage();
    }
  }

  @Override
  public String toString() {
    return "Spring proxy with proxyFactory:"
        + (proxyFactory != null)
        + ", isContextDirty:"
        + contextDirty
        + ", springConstructor:"
        + springConstructor.getClass().getSimpleName()
        + ", springFactories:"
        + springFactories.getClass().getSimpleName()
        + ", isolatedTypes:"
        + isolatedTypes.getClass().getSimpleName()
        + ", creationErrors:"
        + creationErrors;
  }
}
