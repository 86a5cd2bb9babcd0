package com.zalviren.dependency.maven;

import com.zalviren.cover.logging.LogConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * A convenience class for giving access to useful points in the `pom.xml` file.
 */
@SuppressWarnings("PMD.UseConcurrentHashMap")
public class PomPaths {

  /** A list of nodes to inspect to find Java compiler options. */
  public static final List<String> javaOptionsInProject =
      Collections.unmodifiableList(
          Arrays.asList(
              "/project/properties/maven.compiler.release",
              "/project/properties/maven.compiler.target",
              "/project/properties/maven.compiler.source",
              "/project/properties/java.version"));

  /** A list of nodes to inspect to find Java compiler options. */
  public static final List<String> javaOptionsInCompileConfig =
      Collections.unmodifiableList(
              Arrays.asList(
                      "configuration/release",
                      "configuration/target",
                      "configuration/source"));

  /**
   * The compiler option lists above start from the project root, while the compile configuration
   * entries are relative to a plugin node.
   */
  private static final Logger logger = LogConfig.getLoggerFor(PomPaths.class);

  /**
   * The string is parsed with the default file system, so relative input stays relative to the
   * working directory. Strings that the platform rejects throw InvalidPathException.
   */
  private static Path toPath(String x) {
    return Paths.get(x);
  }
}
