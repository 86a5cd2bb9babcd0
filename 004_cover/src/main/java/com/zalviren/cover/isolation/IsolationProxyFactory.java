package com.zalviren.cover.isolation;

import com.zalviren.cover.logging.LogFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is responsible for creating all our proxies across an isolation layer.
 */
public class IsolationProxyFactory {
  private static final Logger log = LogFactory.getLogger(IsolationProxyFactory.class);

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

  private URLClassLoader loader;
  /**
   * One factory is cached per parent class loader, so each parent gets a single isolation loader.
   * A null key (the bootstrap loader) is allowed by HashMap. All access goes through the
   * synchronized forLoader.
   */
  private static final Map<ClassLoader, IsolationProxyFactory> instances = new HashMap<>();

  /**
   * Create factory for classes from given loader.
   *
   * @param loader Class loader from which to resolve classes.
   */
  public static synchronized IsolationProxyFactory forLoader(final ClassLoader loader) {
    // The constructor runs only the first time a parent is seen. If the jar could not be found
    // then, the factory is cached with a null loader, and later calls for the same parent return
    // it without looking at the property again.
    return instances.computeIfAbsent(loader, IsolationProxyFactory::new);
  }

  private IsolationProxyFactory(final ClassLoader loader) {
    this.loader = createIsolationLoader(loader);
  }

  /**
   * Get reference to the underlying class loader.
   *
   * @return class loader
   */
  public final ClassLoader getLoader() {
    return loader;
  }

  /**
   * The loader used by this factory is a {@link URLClassLoader} over the spring isolation layer
   * jar. It is instantiated once per parent class loader.
   *
   * @param spot parent class loader of the isolation loader.
   * @return URLClassLoader, or {@code null} if the isolation jar cannot be found.
   */
  private static URLClassLoader createIsolationLoader(ClassLoader spot) {
    // Jar with our isolation layer
    final String loc = System.getProperty("com.zalviren.springIsolationJar");
    if (loc == null) {
      log.warn("Can't find isolation jar at location '{}'. Not initializing Spring. "
          + "Please set 'com.zalviren.springIsolationJar'", loc);
      return null;
    }
    URL isolationJarUrl;
    // The location is tried as a URL first and as a file path second. For example,
    // "file:/opt/iso.jar" parses directly, while "/opt/iso.jar" has no protocol, throws here and
    // falls through to the file branch.
    try {
      isolationJarUrl = new URL(loc);
    } catch (MalformedURLException e) {
      // Not a URL, let's assume it's a path?
      File f = new File(loc);
      // Only the file-path form is checked for existence. A string that parses as a URL is
      // accepted without checking that anything exists there.
      if (f.exists()) {
        try {
          isolationJarUrl = f.toURI().toURL();
        } catch (MalformedURLException e2) {
          log.warn("Can't find isolation jar at location '{}'. Not initializing Spring. "
              + "Please set 'com.zalviren.springIsolationJar'", loc);
          return null;
        }
      } else {
        log.warn("Can't find isolation jar at location '{}'. Not initializing Spring. "
            + "Please set 'com.zalviren.springIsolationJar'", loc);
        return null;
      }
    }
    // The loader for the isolated types
    return new URLClassLoader(new URL[]{isolationJarUrl}, spot);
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
    if (this.loader == null) {
      // Not initialized, no point in going further
      return false;
    }
    // The isolation loader must be the child of a user class loader,
    // not of the bootstrap or the system class loader.
    final ClassLoader resultParent = this.loader.getParent();
    // A null parent means the bootstrap loader.
    if (resultParent == null
        || resultParent == ClassLoader.getSystemClassLoader()) {
      throw new IllegalArgumentException("ClassLoader stack is not in the expected order. "
          + "spring-isolation-layer features will not work unless it is the child of "
          + "a user class loader.");
    }
    return true;
  }

  private Class<?> loadIsolatedClass(IsolatedType type) {
    // The loader is null when the jar property was missing or did not resolve. In that case the
    // failure is raised on first use rather than when the factory is created.
    if (loader == null) {
      final String loc = System.getProperty("com.zalviren.springIsolationJar");
      throw new IllegalArgumentException(String.format("IsolationProxyFactory failed startup, "
          + "searched '%s'", loc));
    }
    try {
      return loader.loadClass(type.getQualifiedName());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(
          "Failed to load " + type.getQualifiedName()
              + ". It's likely that your class doesn't exist in the class loader.", e);
    }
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

  private static <T> T instantiate(Class<?> clazz) {
    try {
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      // This lets non-public no-argument constructors be used too.
      constructor.setAccessible(true);
      // The cast is unchecked. If the caller expects the wrong T, the ClassCastException appears
      // at the caller's assignment, not here.
      return (T) constructor.newInstance();
    } catch (InstantiationException
        | InvocationTargetException
        | NoSuchMethodException
        | IllegalAccessException e) {
      // Every failure ends up as an IllegalArgumentException with the cause attached. This
      // includes an exception thrown inside the constructor, which arrives wrapped in
      // InvocationTargetException.
      throw new IllegalArgumentException("Failed to construct " + clazz.getName()
          + ". It's likely that your class doesn't have a default constructor.", e);
    }
  }
}
