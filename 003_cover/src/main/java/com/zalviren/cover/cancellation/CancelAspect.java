/*
 * Aborts methods marked Cancellable once their target object has been flagged. markCancelled
 * records the object in a shared synchronized map. Advice runs before and after each annotated
 * method execution, looks the executing target up in that map and throws CancellationException
 * when it is flagged. A single instance is built in the static initializer and handed out by
 * aspectOf, which rethrows any construction failure as NoAspectBoundException.
 */
package com.zalviren.cover.cancellation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class CancelAspect {
  private static Throwable initError;
  private static CancelAspect instance;

  static {
    try {
      instance = new CancelAspect();
    } catch (Throwable ex) {
      initError = ex;
    }
  }

  private final Map<Object, Boolean> cancelled = Collections.synchronizedMap(new HashMap<>());

  public final void markCancelled(Object target) {
    cancelled.put(target, Boolean.TRUE);
  }

  @Before("execution(* *(..)) && @annotation(Cancellable)")
  public final void beforeInvocation(JoinPoint jp) {
    checkCancelled(jp);
  }

  @After("execution(* *(..)) && @annotation(Cancellable)")
  public final void afterInvocation(JoinPoint jp) {
    // After advice runs whether the method returns or throws, so a flag set during the call
    // replaces its outcome with CancellationException.
    checkCancelled(jp);
  }

  private void checkCancelled(JoinPoint jp) {
    // For a static method the target is null, which the HashMap accepts as a key, so such calls
    // are checked under the null key.
    Boolean isCancelled = cancelled.get(jp.getTarget());
    if (Boolean.TRUE.equals(isCancelled)) {
      throw new CancellationException();
    }
  }

  public static CancelAspect aspectOf() {
    if (instance == null) {
      throw new NoAspectBoundException(CancelAspect.class.getName(),
          initError);
    }
    return instance;
  }
}
