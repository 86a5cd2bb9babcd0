/*
 * Class loader for code under test that inherits the instrumentation setup and lock of
 * AgentClassLoaderBase and carries the CodeUnderTestClassLoaderMarker interface.
 */
package com.zalviren.cover.instrument;

import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;
import com.zalviren.cover.launcher.LoadingPolicy;

import java.net.URL;

import javax.annotation.Nullable;

public class CodeUnderTestClassLoader extends AgentClassLoaderBase implements CodeUnderTestClassLoaderMarker {
  public CodeUnderTestClassLoader(URL[] unResolvedDependencies, @Nullable ClassLoader parent) {
    super(unResolvedDependencies, parent);
  }

  @Override
  public LoadingPolicy findPolicy(String fullyQualifiedClassName) {
    // Same policy for every class name; the argument is ignored.
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
