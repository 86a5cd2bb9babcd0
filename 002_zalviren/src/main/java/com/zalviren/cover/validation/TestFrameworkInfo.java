/*
 * Holds an optional path; two instances are equal exactly when their paths are equal, including
 * when both are null. toString reports "JUnit Jupiter" when a path is set and "JUnit 4 (or
 * unknown)" when it is null.
 */
package com.zalviren.cover.validation;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogConfig;

public class TestFrameworkInfo {
  @Nullable private final Path path;

  private static final Logger log = LogConfig.getLoggerFor(TestFrameworkInfo.class);

  public TestFrameworkInfo(@Nullable final Path path) {
    this.path = path;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final TestFrameworkInfo that = (TestFrameworkInfo) o;

    return Objects.equals(path, that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path);
  }

  @Override
  public String toString() {
    if (path == null) {
      return "JUnit 4 (or unknown)";
    } else {
      return "JUnit Jupiter";
    }
  }
}
