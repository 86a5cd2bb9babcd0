package com.zalviren.tir.executor;

import com.zalviren.tir.BeanReference;

/** The lifecycle of a test without dependency injection: nothing to start, no beans. */
public final class DefaultLifecycle implements Lifecycle {
  @Override
  public Object resolve(BeanReference reference) {
    return null;
  }

  @Override
  public void start() {}

  @Override
  public void stop() {}
}
