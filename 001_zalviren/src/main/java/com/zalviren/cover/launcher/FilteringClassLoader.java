/*
 * Loads classes by a per-name LoadingPolicy from findPolicy: DELEGATE_ONLY and DELEGATE_THEN_LOCAL
 * names go through the usual parent-first loadClass, while LOCAL_ONLY names are searched only in
 * this loader's URLs. Both loadClass overloads and findClass consult the policy. For a
 * DELEGATE_ONLY name the parent lacks, the parent-first path therefore ends in a
 * ClassNotFoundException.
 */
package com.zalviren.cover.launcher;

import java.net.URL;
import java.net.URLClassLoader;

public abstract class FilteringClassLoader extends URLClassLoader {

  /** Stack trace of the point where this loader was created. */
  private final StackTraceElement[] stackTrace = new Exception().getStackTrace();

  public FilteringClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  public abstract LoadingPolicy findPolicy(String name);

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    final LoadingPolicy policy = findPolicy(name);
    return switch (policy) {
      // Reached after the parent has failed; refusing here keeps DELEGATE_ONLY classes from ever
      // being defined by this loader.
      case DELEGATE_ONLY -> throw new ClassNotFoundException(name);
      case DELEGATE_THEN_LOCAL, LOCAL_ONLY -> super.findClass(name);
    };
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    return loadClassBasedOnPolicy(name, false);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return loadClassBasedOnPolicy(name, resolve);
  }

  private Class<?> loadClassBasedOnPolicy(String name, boolean resolve) throws ClassNotFoundException {
    final var policy = findPolicy(name);
    return switch (policy) {
      case DELEGATE_ONLY, DELEGATE_THEN_LOCAL -> super.loadClass(name, resolve);
      case LOCAL_ONLY -> {
        // Reuses a class this loader already defined, since defining the same name a second time
        // would fail.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
          clazz = findClass(name);
        }
        if (resolve) {
          super.resolveClass(clazz);
        }
        yield clazz;
      }
    };
  }
}
