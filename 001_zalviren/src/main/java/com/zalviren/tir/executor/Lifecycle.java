package com.zalviren.tir.executor;

import com.zalviren.tir.BeanReference;

import javax.annotation.Nullable;

/**
 * The objects a dependency injection framework set up for one test: it gives the bean for a
 * reference, and brackets each recorded run with start and stop.
 */
public interface Lifecycle {

  /**
   * @param bean the type and optional name of the bean
   * @return the bean, or null when the framework holds none for the reference
   */
  @Nullable
  Object resolve(BeanReference bean);

  /** Called before a recorded run. */
  void start();

  /** Called after a recorded run; undoes what the run left behind where the framework can. */
  void stop();
}
