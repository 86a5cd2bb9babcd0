package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * The class path being indexed, and one class loader over it from which the index's parts read
 * class files alike. The loader is made on first use and closed when released.
 */
final class ClasspathInfo implements ReleasableCloseable {
  final Classpath classpath;
  private URLClassLoader loader;

  ClasspathInfo(Classpath classpath) {
    this.classpath = classpath;
  }

  /** The loader that reads the class files of the class path (and of the JDK, via its parent). */
  synchronized ClassLoader classLoader() {
    if (loader == null) {
      loader = new URLClassLoader(classpath.toUrls(), null);
    }
    return loader;
  }

  Path[] entries() {
    return classpath.toPaths();
  }

  @Override
  public synchronized int releaseAll() {
    if (loader == null) {
      return 0;
    }
    try {
      loader.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    loader = null;
    return 1;
  }
}
