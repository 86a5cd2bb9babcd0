package com.zalviren.loading;

/**
 * A loader that holds what it has resolved until its owner closes it.
 */
public abstract class BaseLoader implements AutoCloseable {

  /** Releases what the loader holds; closing never fails. */
  @Override
  public abstract void close();
}
