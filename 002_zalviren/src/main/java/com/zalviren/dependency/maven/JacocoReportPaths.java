/*
 * Small path helpers for locating a JaCoCo XML report and deciding whether that format is wanted.
 */
package com.zalviren.dependency.maven;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The set of output paths JaCoCo can use.
 */
public final class JacocoReportPaths {

  static final Path defaultOutPath = Paths.get("target/site/jacoco");

  private static Path resolveReportFile(Path outputFileOrDir) {
    // A path already naming jacoco.xml is kept as it is. Otherwise it is treated as a directory,
    // so target/site/jacoco becomes target/site/jacoco/jacoco.xml.
    if (outputFileOrDir.getFileName().toString().endsWith("jacoco.xml")) {
      return outputFileOrDir;
    } else {
      return outputFileOrDir.resolve("jacoco.xml");
    }
  }

  private static Path resolveAgainst(Path base, Path outputPath) {
    if (outputPath.isAbsolute()) {
      return outputPath;
    } else {
      return base.resolve(outputPath);
    }

  }

  private static Boolean wantsXmlReport(List<String> formats) {
    // An empty format list counts as wanting XML.
    return formats.isEmpty()
        || formats.stream().anyMatch(format -> format.equalsIgnoreCase("xml"));
  }
}
