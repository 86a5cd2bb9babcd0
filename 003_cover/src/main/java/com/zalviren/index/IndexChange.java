package com.zalviren.index;

import java.nio.file.Path;

/**
 * A class of the project that was added, changed or removed since its class path was indexed.
 */
public final class IndexChange {

  public final String className;
  /**
   * The class path entry now holding the class; null when the class was removed.
   */
  public final Path location;

  public IndexChange(String className, Path location) {
    this.className = className;
    this.location = location;
  }
}
