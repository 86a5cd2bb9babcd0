package com.zalviren.tir.executor;

/**
 * Hooks that {@link MethodInvoker#invoke} runs around a reflective invocation, e.g. to record the
 * fields the invoked code writes or reads. A hook that records nothing of a kind leaves its pair of
 * methods empty.
 */
public interface MockitoBridge {

  /** Called before the invocation when the bridge is given for writes. */
  default void startRecordingWrites() {
  }

  /** Called after the invocation, even when it threw, when the bridge is given for writes. */
  default void stopRecordingWrites() {
  }

  /** Called before the invocation when the bridge is given for reads. */
  default void startRecordingReads() {
  }

  /** Called after the invocation, even when it threw, when the bridge is given for reads. */
  default void stopRecordingReads() {
  }
}
