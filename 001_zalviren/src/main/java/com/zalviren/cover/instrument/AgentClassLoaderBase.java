/*
 * Base for the agent's class loaders. Initialising this class registers the instrumentation
 * transformers and opens modules, and every class load through it runs under a global
 * class-loading lock.
 */
package com.zalviren.cover.instrument;

import com.zalviren.cover.jvmdependant.ClassLoaderUtils;
import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;
import com.zalviren.fuzztest.shared.CriticalSection;

import java.net.URL;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public abstract class AgentClassLoaderBase extends FilteringClassLoader {

  private static final Logger logger = LogSupport.getLogger(AgentClassLoaderBase.class);

  static {
    // Runs once per class initialisation, before any subclass loader exists; an Exception here is
    // only logged, so loaders still construct even if instrumentation failed.
    try {
      // Register the instrumentation.
      InstrumentationRegistry.registerInstrumentation();
      InstrumentationRegistry.openModules();
    }catch (Exception e){
      logger.error("A failure occurred during registration of agents.", e);
    }
  }

  public AgentClassLoaderBase(URL[] unResolvedDependencies, @Nullable ClassLoader parent) {
    // A null parent falls back to ClassLoaderUtils.getBaseClassLoader().
    super(unResolvedDependencies, parent != null ? parent : ClassLoaderUtils.getBaseClassLoader());
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // Load while holding the global class-loading lock
    try (CriticalSection ignored = ClassLoadingCriticalSection.acquireClassLoadingLock()) {
      // Both loadClass overloads take the lock, since callers may enter through either.
      return super.loadClass(name);
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // Load while holding the global class-loading lock
    try (CriticalSection ignored = ClassLoadingCriticalSection.acquireClassLoadingLock()) {
      return super.loadClass(name, resolve);
    }
  }
}
