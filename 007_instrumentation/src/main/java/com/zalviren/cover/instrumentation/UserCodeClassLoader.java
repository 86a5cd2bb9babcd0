package com.zalviren.cover.instrumentation;

import com.zalviren.cover.launcher.LoadingPolicy;

import java.net.URL;

/**
 * A base class for all ClassLoaders containing user-code, such as the code being tested.
 */
public class UserCodeClassLoader extends SandboxingAwareClassLoader {

  public UserCodeClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /**
   * Applies one policy to every class name; subclasses may override it per name.
   */
  @Override
  public LoadingPolicy findPolicy(String name) {
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
