package com.zalviren.cover.isolation;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.instrument.NoInstrumentationClassLoader;
import com.zalviren.cover.message.internalexception.IsolationJarLoadingMessage;
import com.zalviren.cover.message.internalexception.IsolationProxyLoadingMessage;
import com.zalviren.cover.util.Configuration2;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyControl;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Creates factory objects from an isolation class loader that sits on top of the user's class
 * loader.
 *
 * <p>The isolation class loader is built from the jar named by the system property {@code
 * com.zalviren.springIsolationJar}; one factory exists per user class loader.
 */
public class IsolationProxyFactory {

  /**
   * Assigned once in the constructor; every reader checks it for null before use.
   */
  @Nullable private URLClassLoader isolationClassLoader;

  /**
   * Get the instance for the given {@link ClassLoader}.
   *
   * @param classLoader the user {@link ClassLoader}
   * @return the {@code IsolationProxyFactory} that belongs to the class loader
   */
  public static synchronized IsolationProxyFactory getInstance(ClassLoader classLoader) {
    // The method is synchronized because the LinkedHashMap is not thread-safe. The first call for
    // a loader builds its isolation loader. If that throws, for example because the jar property
    // is unset, nothing is cached and the next call tries again.
    return instances.computeIfAbsent(classLoader, IsolationProxyFactory::new);
  }

  /**
   * Create factory for classes from given loader.
   *
   * @param loader Class loader from which to resolve classes.
   * @return the same instance as {@link #getInstance(ClassLoader)}
   */
  public static IsolationProxyFactory forLoader(final ClassLoader loader) {
    return getInstance(loader);
  }

  /**
   * Gets the factory for the given class loader and, if it has an isolation class loader, assigns
   * the supplied {@link ReverseProxyAbstractFactory} to its reverse proxy.
   *
   * @param cl the user {@link ClassLoader}
   * @param abstractFactory a {@link ReverseProxyAbstractFactory} that can call into the specified
   *     {@link ClassLoader}
   * @return The proxy ready instance
   */
  public static IsolationProxyFactory configureInstance(
      ClassLoader cl, ReverseProxyAbstractFactory abstractFactory) {
    // The reverse proxy gets its abstract factory before the parent order is checked, so it is
    // already set even when the check below throws.
    IsolationProxyFactory instance = getInstance(cl);
    if (instance.isolationClassLoader != null) {
      ((ReverseProxyControl) instance.createFactory(FactoryType.ReverseProxy))
          .setAbstractFactory(abstractFactory);
    }
    if (instance.isolationClassLoader != null) {
      ClassLoader parent = instance.isolationClassLoader.getParent();
      // Returns only when the isolation loader's parent is a real user loader: neither null
      // (bootstrap) nor the system loader.
      if (parent != null && parent != ClassLoader.getSystemClassLoader()) {
        return instance;
      }
      throw new IllegalArgumentException(
          "ClassLoader stack is not in the expected order. "
              + "cover-isolation-layer features will not work unless it is the child of a user "
              + "class loader.");
    }
    // Reached only when there is no isolation loader.
    throw new IllegalArgumentException("Spring proxy factory unable to be loaded.");
  }

  @SuppressWarnings({"ConstantConditions"})
  private IsolationProxyFactory(ClassLoader classLoader) {
    isolationClassLoader = createIsolationClassLoader(classLoader);
  }

  @Nullable
  public final ClassLoader getIsolationClassLoader() {
    return isolationClassLoader;
  }

  /**
   * Get reference to the underlying class loader.
   *
   * @return class loader
   */
  @Nullable
  public final ClassLoader getLoader() {
    return isolationClassLoader;
  }

  /**
   * Whether we correctly set up a loader from a jar. We do this by both asserting the loader is
   * actually instantiated and that the various class loaders are not in an undesired order. It
   * might still be the case there are classes missing from the isolation layer or the application
   * classpath though, so bear in mind the validity is just the class loaders being correctly
   * arranged.
   *
   * @return {@code true} if the isolation layer jar was loaded. {@code false} indicates that it was
   * not found.
   * @throws IllegalArgumentException if the ClassLoader hierarchy is not in the expected order
   */
  public final boolean isValid() {
    if (this.isolationClassLoader == null) {
      // Not initialized, no point in going further
      return false;
    }
    // The isolation loader must be the child of a user class loader,
    // not of the bootstrap or the system class loader.
    final ClassLoader resultParent = this.isolationClassLoader.getParent();
    // A null parent means the bootstrap loader.
    if (resultParent == null
        || resultParent == ClassLoader.getSystemClassLoader()) {
      throw new IllegalArgumentException("ClassLoader stack is not in the expected order. "
          + "spring-isolation-layer features will not work unless it is the child of "
          + "a user class loader.");
    }
    return true;
  }

  @Nullable
  private static URLClassLoader createIsolationClassLoader(ClassLoader userClassLoader) {
    // The property may hold a URL or a plain file path. "file:/x/iso.jar" parses directly.
    // "/x/iso.jar" has no protocol, so it fails as a URL and is then tried as a file that must
    // exist.
    String springIsolationJarPath = System.getProperty("com.zalviren.springIsolationJar");
    if (springIsolationJarPath == null) {
      throw new BaseException(
          new IsolationJarLoadingMessage(null, Configuration2.springIsolationJar));
    }
    URL url;
    try {
      url = new URL(springIsolationJarPath);
    } catch (MalformedURLException exc) {
      File f = new File(springIsolationJarPath);
      if (!f.exists()) {
        throw new BaseException(
            new IsolationJarLoadingMessage(springIsolationJarPath, Configuration2.springIsolationJar));
      }
      // Convert the file to a uri then to a url
      try {
        url = f.toURI().toURL();
      } catch (MalformedURLException ignored) {
        throw new BaseException(
            new IsolationJarLoadingMessage(springIsolationJarPath, Configuration2.springIsolationJar));
      }
    }
    // The user loader becomes the parent, which configureInstance later requires.
    return new NoInstrumentationClassLoader(new URL[] {url}, userClassLoader);
  }

  /** A cache of previously created factory objects, one per class loader. */
  private static final Map<ClassLoader, IsolationProxyFactory> instances = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  private Class<?> loadFactoryClass(FactoryType factoryType) {
    Optional<Class<?>> factoryClass = tryLoadFactoryClass(factoryType);

    // Unlike tryLoadFactoryClass, a class missing from the isolation loader is an error here.
    return factoryClass.orElseThrow(
        () ->
            new IllegalArgumentException(
                "Failed to load "
                    + factoryType.getQualifiedName()
                    + ". It's likely that your class doesn't exist in the class loader."));
  }

  private Optional<Class<?>> tryLoadFactoryClass(FactoryType factoryType) {
    // The try* paths throw here too, rather than returning empty, when there is no isolation
    // loader.
    if (isolationClassLoader == null) {
      String springIsolationJarPath = System.getProperty("com.zalviren.springIsolationJar");
      throw new IllegalArgumentException(
          String.format("IsolationProxyFactory failed startup, searched '%s'", springIsolationJarPath));
    }
    try {
      return Optional.of(isolationClassLoader.loadClass(factoryType.getQualifiedName()));
    } catch (ClassNotFoundException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Create a new factory by instantiating the class of the given type from the isolation class
   * loader. Must not be used for {@link FactoryType#MockitoFactory}.
   *
   * @param factoryType The type of factory being requested
   * @param <T> The type of return value
   */
  public final <T> T createFactory(FactoryType factoryType) {
    // Checked only when assertions are enabled. Mockito goes through getMockitoProxy, which yields
    // empty instead of throwing.
    assert factoryType != FactoryType.MockitoFactory
        : String.format("Expected %s != %s", factoryType, FactoryType.MockitoFactory);
    Class<?> factoryClass = loadFactoryClass(factoryType);
    return instantiate(factoryClass);
  }

  /**
   * Try to create a new factory of the given type from the isolation class loader.
   *
   * @param factoryType The type of factory being requested
   * @param <T> The type of return value
   * @return the factory, or empty if its class can't be loaded or instantiated
   */
  public final <T> Optional<T> tryCreateFactory(FactoryType factoryType) {
    Optional<Class<?>> factoryClass = tryLoadFactoryClass(factoryType);
    return factoryClass.flatMap(this::tryInstantiate);
  }

  /**
   * Create instance of type using loader.
   *
   * @param type Instance type.
   * @param <T>  Instance type.
   * @return Instance.
   */
  public final <T> T create(IsolatedType type) {
    Class<?> proxy = loadIsolatedClass(type);
    return instantiate(proxy);
  }

  private Class<?> loadIsolatedClass(IsolatedType type) {
    // The loader is null when the jar property was missing or did not resolve. In that case the
    // failure is raised on first use rather than when the factory is created.
    if (isolationClassLoader == null) {
      final String loc = System.getProperty("com.zalviren.springIsolationJar");
      throw new IllegalArgumentException(String.format("IsolationProxyFactory failed startup, "
          + "searched '%s'", loc));
    }
    try {
      return isolationClassLoader.loadClass(type.getQualifiedName());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(
          "Failed to load " + type.getQualifiedName()
              + ". It's likely that your class doesn't exist in the class loader.", e);
    }
  }

  /**
   * Creates a new instance from the given class.
   *
   * @param clazz the class of the object to be created.
   * @param <T> the type of the object.
   * @return the created instance of the given class.
   */
  @SuppressWarnings("unchecked")
  private static <T> T instantiate(Class<?> clazz) {
    try {
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      // Allows factory classes whose no-arg constructor is private or package-private.
      constructor.setAccessible(true);
      return (T) constructor.newInstance();
    } catch (InstantiationException
        | InvocationTargetException
        | NoSuchMethodException
        | IllegalAccessException
        | NoClassDefFoundError exc) {
      // NoClassDefFoundError is caught as well. A factory class whose dependencies are missing
      // from the jar or the user loader is then reported as a loading message instead of escaping
      // as an Error.
      throw new BaseException(new IsolationProxyLoadingMessage(clazz, exc));
    }
  }

  /**
   * The category of types which can be loaded by this class factory.
   */
  public enum IsolatedType {
    SpringComponentLoader("com.zalviren.spring.isolation.ComponentLoader"),
    SpringObjectConstructor("com.zalviren.spring.isolation.ObjectConstructor"),
    SpringTestsBuilder("com.zalviren.spring.isolation.SpringTestsBuilder"),
    IsolatedTypes("com.zalviren.spring.isolation.IsolatedTypesImpl"),
    MockDataProvider("com.zalviren.spring.isolation.MockDataProvider"),
    ReverseProxy("com.zalviren.fuzztest.shared.proxy.ReverseProxy"),
    JUnit4Factory("com.zalviren.junit4.isolation.FactoriesImpl"),
    JUnit5Factory("com.zalviren.junit5.isolation.FactoriesImpl"),
    MockitoFactory("com.zalviren.mockito.isolation.MockitoProxyImpl");

    private String qualifiedName;

    IsolatedType(String qualifiedName) {
      this.qualifiedName = qualifiedName;
    }

    public final String getQualifiedName() {
      return qualifiedName;
    }
  }

  /** Enumeration of available factory types, each with the qualified name of its class. */
  public enum FactoryType {
    /**
     * These names are resolved through the isolation loader and must match classes in the
     * isolation jar exactly.
     */
    SpringObjectConstructor("com.zalviren.spring.isolation.SpringObjectConstructorImpl"),
    SpringFactories("com.zalviren.spring.isolation.SpringFactoriesImpl"),
    IsolatedTypes("com.zalviren.spring.isolation.IsolatedTypesImpl"),
    ReverseProxy("com.zalviren.fuzztest.shared.proxy.ReverseProxy"),
    JUnit4Factory("com.zalviren.junit4.isolation.FactoriesImpl"),
    JUnit5Factory("com.zalviren.junit5.isolation.FactoriesImpl"),
    MockitoFactory("com.zalviren.mockito.isolation.MockitoProxyImpl");

    private String qualifiedName;

    FactoryType(String qualifiedName) {
      this.qualifiedName = qualifiedName;
    }

    public final String getQualifiedName() {
      return qualifiedName;
    }
  }

  /**
   * Instantiates an object of the specified class through its no-argument constructor.
   *
   * @param clazz the class to create an instance of
   * @param <T> the type of the object to create
   * @return the instance, or empty if it could not be created
   */
  public <T> Optional<T> tryInstantiate(Class<?> clazz) {
    try {
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      @SuppressWarnings("unchecked")
      T instance = (T) constructor.newInstance();
      return Optional.of(instance);
    } catch (InstantiationException
        | InvocationTargetException
        | NoSuchMethodException
        | IllegalAccessException
        | NoClassDefFoundError ignored) {
      // Every failure, including an exception thrown by the constructor, becomes empty, and the
      // cause is dropped.
      return Optional.empty();
    }
  }

  /**
   * Tries to create the mockito proxy from the isolation class loader.
   *
   * @return the mockito proxy, or empty if it is not available.
   */
  public final Optional<MockitoProxy> getMockitoProxy() {
    // The cast is unchecked. A class of another type only fails with ClassCastException where the
    // caller uses it as MockitoProxy.
    return tryCreateFactory(FactoryType.MockitoFactory);
  }
}
