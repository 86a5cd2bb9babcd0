package com.zalviren.cover.commons.configuration;

/**
 * What writing a generated test does to a test file that already exists.
 */
public enum ExistingFileBehavior {
  /** Insert the new tests into the existing file. */
  MERGE,
  /** Overwrite the existing file with the new tests. */
  REPLACE,
  /** Leave files alone; the tests are handed on without being written. */
  NOOP
}
