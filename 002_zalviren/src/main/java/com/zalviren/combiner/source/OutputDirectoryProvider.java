package com.zalviren.combiner.source;

import java.nio.file.Path;
import java.util.Map;

/**
 * Gives the compiler output directory of each source folder of a project.
 */
public interface OutputDirectoryProvider {

  /** Each source folder mapped to the directory its classes are compiled to. */
  Map<Path, Path> getOutputDirectories();
}
