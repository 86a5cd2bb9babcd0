/*
 * Wraps the path of a directory expected to hold XML test reports. Construction logs at debug
 * level when the path is not an existing directory but still keeps the path, and toString returns
 * the path as text.
 */
package com.zalviren.cover.validation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogConfig;

/** Directory holding the XML test reports of a validation run */
public class ReportFolder {
  private static final Logger log = LogConfig.getLoggerFor(ReportFolder.class);
  private final Path directory;

  private static final Pattern testsuiteFailures = Pattern.compile("failures=\"(?<nbfailures>[0-9]+)\"");
  private static final Pattern testsuiteErrors = Pattern.compile("errors=\"(?<nberrors>[0-9]+)\"");

  ReportFolder(Path directory) {
    this.directory = directory;
    if (!Files.isDirectory(directory)) {
      log.debug("Failed to extract results from {}: {}", directory, "Directory does not exist");
    }
  }

  @Override
  public String toString() {
    return directory.toString();
  }
}
