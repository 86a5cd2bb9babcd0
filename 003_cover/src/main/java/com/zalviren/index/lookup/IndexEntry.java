package com.zalviren.index.lookup;

import java.nio.file.Path;

/**
 * One indexed class: its name and the class path entry (directory or jar) that holds it.
 */
public final class IndexEntry {

  public final String className;
  /**
   * Null when the class is not on the indexed class path.
   */
  public final Path location;

  public IndexEntry(String className, Path location) {
    this.className = className;
    this.location = location;
  }
}
