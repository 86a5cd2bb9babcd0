/*
 * Reads the Mockito version from the class loader through a manifest-based detector, and checks
 * whether the configured mock maker is the inline one. Both are worked out once at construction
 * and then served as fixed answers.
 */
package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.detector.VersionDetectionException;
import com.zalviren.cover.commons.dependency.detector.ManifestVersionDetector;
import com.zalviren.cover.commons.dependency.detector.VersionDetector;
import com.zalviren.cover.logging.LogSupport;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MockitoVersionInfo {
  private static final Logger logger = LogSupport.getLogger(MockitoVersionInfo.class);

  private final ClassLoader classLoader;

  private final Optional<Semver> version;
  private final boolean inlineMockMaker;

  public MockitoVersionInfo(ClassLoader classLoader) {
    this(
        classLoader,
        new ManifestVersionDetector(
            "Mockito",
            "org.mockito",
            "mockito-core",
            DependencyScope.TEST,
            "org/mockito/Mockito.class",
            "Bundle-Version",
            "Implementation-Version"));
  }

  /**
   * A detection failure is logged as a warning with its exception and leaves the version empty, so
   * getVersion returns null and isVersion3_4OrLater returns false.
   */
  private MockitoVersionInfo(ClassLoader classLoader, VersionDetector detector) {
    this.classLoader = classLoader;
    Optional<Semver> detectedVersion;
    try {
      detectedVersion = Optional.of(detector.getVersion(classLoader));
    } catch (VersionDetectionException e) {
      logger.warn("Unable to detect {} version", detector.getName(), e);
      detectedVersion = Optional.empty();
    }
    this.version = detectedVersion;
    // classLoader must be assigned before this call, since detectInlineMockMaker reads it.
    this.inlineMockMaker = detectInlineMockMaker();
  }

  @Nullable
  public Semver getVersion() {
    return version.orElse(null);
  }

  public boolean isVersion3_4OrLater() {
    // Example: a detected 3.3.3 gives false, while 3.4.0 or 4.0.0 gives true.
    return version.map(v -> v.isGreaterThanOrEqualTo("3.4.0")).orElse(false);
  }

  public boolean isInlineMockMaker() {
    return inlineMockMaker;
  }

  /**
   * Looks up Mockito's mock maker plugin resource. A missing file or a read error counts as not
   * inline, and the trimmed content must equal either the short alias or the full inline mock
   * maker class name.
   */
  private boolean detectInlineMockMaker() {
    final String file = "mockito-extensions/org.mockito.plugins.MockMaker";
    try (final InputStream stream = classLoader.getResourceAsStream(file)) {
      // The file holds the name of the configured mock maker plugin.
      if (stream == null) {
        return false;
      }
      final String mockMaker = IOUtils.toString(stream, StandardCharsets.UTF_8).trim();
      return "mock-maker-inline".equals(mockMaker)
          || "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker".equals(mockMaker);
    } catch (IOException ignored) {
      // Can't detect, live with silence.
      return false;
    }
  }
}
