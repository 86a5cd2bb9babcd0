package com.zalviren.cover.commons.cancel;

/**
 * Some data producers would like to allow their consumers
 * to be able to cancel them. This could be implemented in
 * many ways including just having the consumer drop all outstanding
 * references or by sending an interrupt to certain threads.
 *
 * For this reason it isn't always possible for them to provide
 * their own versions of an interface like this, instead this
 * should be passed to them.
 *
 * the main implementation of this interface is
 * {@link com.zalviren.cover.cancellation.ThreadCanceller}
 */
public interface Cancellable2 {

  /**
   * Cancel the ongoing operation.
   *
   * For some implementations calling this method may have
   * no effect, for example when an operation is blocked in
   * native code and interruption is not supported.
   */
  void cancel();

}
