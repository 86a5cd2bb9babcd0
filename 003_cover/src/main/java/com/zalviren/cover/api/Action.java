package com.zalviren.cover.api;

/**
 * A step handed in by the host, such as building the project before its analysis.
 */
public interface Action {

  /**
   * Runs the step; preparation waits for it before collecting coverage.
   */
  void execute();
}
