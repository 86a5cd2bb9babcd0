package com.zalviren.tir.executor;

import com.zalviren.tir.BeanReference;

import javax.annotation.Nullable;

/**
 * The dependency injection context a test runs in: started before the steps run, stopped after
 * them, and asked for the beans the steps use.
 */
public interface Lifecycle {
  /** The bean the reference names, or null when the context has none. */
  @Nullable
  Object resolve(BeanReference reference);

  void start();

  void stop();
}
