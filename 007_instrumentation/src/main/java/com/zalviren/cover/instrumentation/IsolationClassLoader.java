package com.zalviren.cover.instrumentation;

import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.NoInstrumentation;

import java.net.URL;

/** A ClassLoader that allows a dependency to be isolated from the rest of the stack. */
public class IsolationClassLoader extends SandboxingAwareClassLoader implements NoInstrumentation {
  /** {@inheritDoc} */
  public IsolationClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /**
   * The same policy applies to every class name, with no exceptions by package.
   */
  @Override
  public LoadingPolicy findPolicy(String name) {
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
