package com.zalviren.tir.executor;

import com.zalviren.tir.BeanReference;

import javax.annotation.Nullable;

/**
 * Lifecycle of a test that uses no dependency injection framework: it holds no beans and has
 * nothing to do around a run.
 */
public class DefaultLifecycle implements Lifecycle {

  @Nullable
  @Override
  public Object resolve(BeanReference bean) {
    return null;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }
}
