package com.zalviren.cover.commons.system;

/**
 * Temporarily set the context class loader
 *
 * <p>It resets the previously held context class loader on exit
 *
 * @see AutoCloseable
 */
public final class ContextClassLoaderScope implements AutoCloseable {
  private final ClassLoader previousLoader;

  /** Uses the class's classloader */
  public ContextClassLoaderScope(Class<?> clazz) {
    // A class from the bootstrap loader has a null class loader, which sets the context loader to
    // null.
    this(clazz.getClassLoader());
  }

  /** Set's this scope's classloader */
  private ContextClassLoaderScope(ClassLoader replacementLoader) {
    // Captured before replacing so that close restores it. close acts on whichever thread calls
    // it, so open and close on the same thread, e.g. with try-with-resources.
    this.previousLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(replacementLoader);
  }

  @Override
  public final void close() {
    Thread.currentThread().setContextClassLoader(previousLoader);
  }
}
