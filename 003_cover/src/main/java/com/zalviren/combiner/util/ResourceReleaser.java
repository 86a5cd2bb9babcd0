package com.zalviren.combiner.util;

import com.zalviren.cover.cancellation.CancelAspect;
import com.zalviren.cover.cancellation.CancelHandler;

/**
 * Releases the resources of cancelled work and gives the default parallelism of that work.
 */
public final class ResourceReleaser {

  private ResourceReleaser() {}

  /**
   * Marks each resource cancelled, so its {@code @Cancellable} methods throw
   * CancellationException, and cancels it when it is a CancelHandler. Null resources are skipped.
   */
  public static void release(Object... resources) {
    for (Object resource : resources) {
      if (resource == null) {
        continue;
      }
      CancelAspect.aspectOf().markCancelled(resource);
      if (resource instanceof CancelHandler) {
        ((CancelHandler) resource).cancel();
      }
    }
  }

  /**
   * One task per available processor.
   */
  public static int defaultParallelism() {
    return Runtime.getRuntime().availableProcessors();
  }
}
