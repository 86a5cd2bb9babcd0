package com.zalviren.engine;

import java.io.Closeable;

/** A cache, collection, etc from which some or all things can be released,
 *  removed, discarded, cleared, dropped, dumped, disgorged,
 *  to reduce memory footprint but without releasing all system resources
 *  and datastructures.
 */
public interface ReleasableCloseable extends Closeable {
  /** Discards all that can be reproduced, thereby reducing the memory footprint.
   *  @return the number of top entries discarded from {@code this}.
   */
  int releaseAll();

  /** Discards all unnecessary entries.
   * 
   * <p>Normal Close will do the same as {@link #releaseAll()}.
   */
  @Override
  default void close() {
    // The count from releaseAll is discarded. Implementations needing further teardown must
    // override close.
    releaseAll();
  }
}
