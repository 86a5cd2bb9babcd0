package com.zalviren.cover.instrumentation;

import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;
import com.zalviren.fuzztest.shared.CriticalSection;

import java.net.URL;

import org.slf4j.Logger;

/**
 * A base class for all our ClassLoaders. This allows common code to be stored in one place that runs
 * before any classes are actually loaded for the first time.
 */
public abstract class SandboxingAwareClassLoader extends FilteringClassLoader {
  private static final Logger logger = LogSupport.getLogger(SandboxingAwareClassLoader.class);

  static {
    // Runs once, before the first loader of this hierarchy loads anything. A registration failure
    // is only logged, so the security manager below is still installed.
    try {
      Instrumentation.registerFuzztestAgents();
    } catch(Exception ex) {
      logger.error("A failure occurred during registration of agents.", ex);
    }

    // Install the sandboxing security manager for the whole JVM.
    System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
  }

  public SandboxingAwareClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /**
   * The returned handle must be closed to release the lock, as loadClass does with
   * try-with-resources.
   */
  public static CriticalSection acquireClassLoadingLock() {
    return ClassLoadingCriticalSection.acquireClassLoadingLock();
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // The lock is held for the whole load, including parent delegation, and released even when
    // loading throws.
    try (CriticalSection closeLock = acquireClassLoadingLock()) {
      return super.loadClass(name);
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    try (CriticalSection closeLock = acquireClassLoadingLock()) {
      return super.loadClass(name, resolve);
    }
  }
}
