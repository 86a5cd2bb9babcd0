package com.zalviren.cover.generation.loading;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of the code under test from its class path, over the platform classes only.
 */
public class UrlClassLoader extends URLClassLoader {

  static {
    ClassLoader.registerAsParallelCapable();
  }

  public UrlClassLoader(final URL[] urls) {
    super(urls, ClassLoader.getPlatformClassLoader());
  }
}
