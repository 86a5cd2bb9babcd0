/*
 * Declares the one pacing hook that ThroughputAspect calls before each annotated method runs.
 */
package com.zalviren.cover.throughput;

public interface Throttle {

  void throttle();

}
