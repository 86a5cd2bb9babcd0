/*
 * Caches Class.forName results for one class loader, keeping both loaded classes and names that
 * failed to load, so each name reaches the loader at most once per cache instance.
 */
package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.logging.LogSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ClassCache {
  // Marker stored in the cache for class names that could not be loaded
  private static class NotFound {}

  private static final Logger logger = LogSupport.getLogger(ClassCache.class);

  private ClassLoader classLoader;

  private Map<String, Class<?>> classes;
  private boolean initialize;
  private int hitCount;

  private ClassCache(ClassLoader loader, boolean initialize) {
    this.classes = new LinkedHashMap<>();
    this.initialize = initialize;
    this.classLoader = loader;
    this.hitCount = 0;
  }

  public ClassCache(ClassLoader loader) {
    this(loader, false);
  }

  /** Same as {@link #loadOrNull(String)}. */
  @Nullable
  public final Class<?> load(String className) {
    return loadOrNull(className);
  }

  /** Loads the named class, or returns null when it cannot be loaded. */
  @Nullable
  public final Class<?> loadOrNull(String className) {
    Class<?> cachedResult = classes.get(className);

    // This check must come before the non-null check, because the marker is itself a non-null
    // Class and would otherwise be returned as if it had been found.
    if (cachedResult == NotFound.class) {
      hitCount++;
      return null;
    }

    if (cachedResult != null) {
      hitCount++;
      return cachedResult;
    }

    try {
      // Static initializers are not run here, because the public constructor always passes false
      // for initialize.
      Class<?> clazz = Class.forName(className, initialize, classLoader);
      classes.put(className, clazz);
      return clazz;
    } catch (ClassNotFoundException | LinkageError e) {
      Object[] params = {className, e.getClass().getSimpleName(), e.getMessage()};
      // Caching the failure makes later calls for the same name return null without trying the
      // loader again.
      classes.put(className, NotFound.class);
      return null;
    }
  }
}
