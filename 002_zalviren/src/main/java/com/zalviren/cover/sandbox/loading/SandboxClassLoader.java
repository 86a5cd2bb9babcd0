package com.zalviren.cover.sandbox.loading;

import com.zalviren.cover.commons.classloading.Classpath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;

/**
 * Loads the classes of the project under analysis from its class path. The analysis session
 * holds one and closes it with the session.
 */
public final class SandboxClassLoader extends URLClassLoader {

  public SandboxClassLoader(Classpath classpath) {
    super(classpath.toUrls(), ClassLoader.getSystemClassLoader());
  }

  /**
   * Closes the jars the loader opened; a failure to close them is thrown unchecked.
   */
  @Override
  public void close() {
    try {
      super.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
