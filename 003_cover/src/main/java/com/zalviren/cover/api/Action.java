package com.zalviren.cover.api;

import java.util.Collection;
import java.util.List;

/**
 * A step handed in by the host, such as building the project before its analysis, and the class
 * path that step gives the project.
 */
public interface Action {

  /**
   * Runs the step; preparation waits for it before collecting coverage.
   */
  void execute();

  /**
   * Every entry of the project's class path, in order.
   */
  List<String> getClasspathEntries();

  /**
   * The entries among them that belong to the project itself rather than to a library.
   */
  Collection<String> getDependencyEntries();
}
