package com.zalviren.cover.licensing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Keeps the licence key in the file license.key of the licence directory, where the run policies
 * look for it.
 */
public final class LicenseStorage {

  static final String KEY_FILE = "license.key";

  @Nullable private static Path licenseDirectory;

  private LicenseStorage() {
  }

  /** Sets the directory the key is kept in; it must exist. */
  public static synchronized void initialize(final Path directory) {
    licenseDirectory = directory;
  }

  /** Writes the key, replacing the stored one; a null key removes it. */
  public static synchronized void storeKey(@Nullable final String licenseKey) {
    if (licenseDirectory == null) {
      throw new IllegalStateException("LicenseStorage is not initialized");
    }
    final Path keyFile = licenseDirectory.resolve(KEY_FILE);
    try {
      if (licenseKey == null) {
        Files.deleteIfExists(keyFile);
      } else {
        Files.write(keyFile, licenseKey.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
