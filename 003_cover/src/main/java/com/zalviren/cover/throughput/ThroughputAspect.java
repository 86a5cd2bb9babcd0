/*
 * Runs the throttle before the execution of any method annotated with ThroughputLimited, so those
 * calls are paced as the throttle decides. The static block builds the single instance that
 * aspectOf returns.
 */
package com.zalviren.cover.throughput;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class ThroughputAspect {

  private final Throttle throttle = new WindowThrottle();

  @Before("execution(* *(..)) && @annotation(ThroughputLimited)")
  public final void applyThrottle() {
    throttle.throttle();
  }

  /**
   * Keeps any error thrown while building the instance, so aspectOf can pass it as the cause when
   * no instance exists.
   */
  private static Throwable initFailure;
  private static ThroughputAspect instance;

  static {
    try {
      instance = new ThroughputAspect();
    } catch (Throwable e) {
      initFailure = e;
    }
  }

  public static ThroughputAspect aspectOf() {
    if (instance == null) {
      throw new NoAspectBoundException("com.zalviren.cover.throughput.ThroughputAspect", initFailure);
    }
    return instance;
  }

}
