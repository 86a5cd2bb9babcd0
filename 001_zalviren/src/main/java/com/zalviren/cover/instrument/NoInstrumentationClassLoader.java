/*
 * Loader with the same setup and DELEGATE_THEN_LOCAL policy as CodeUnderTestClassLoader, differing
 * by implementing the NoInstrumentation marker; a null parent falls back to the base class loader.
 */
package com.zalviren.cover.instrument;

import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.NoInstrumentation;

import java.net.URL;

public final class NoInstrumentationClassLoader extends AgentClassLoaderBase implements NoInstrumentation {

  public NoInstrumentationClassLoader(URL[] url, ClassLoader parent) {
    super(url, parent);
  }

  @Override
  public final LoadingPolicy findPolicy(String fullyQualifiedClassName) {
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
