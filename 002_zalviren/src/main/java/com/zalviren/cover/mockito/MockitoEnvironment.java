/*
 * Works out once, at construction, whether Mockito resolves on a class loader, which version it
 * has, and whether the inline mock maker is configured; the public methods only read these stored
 * results.
 */
package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyChecker;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.logging.LogConfig;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Information about the Mockito configuration on a class path.
 */
public class MockitoEnvironment {
  private static final Logger LOG = LogConfig.getLoggerFor(MockitoEnvironment.class);

  private final ClassLoader classLoader;
  private final Optional<Semver> version;
  private final boolean inlineMockMakerEnabled;

  public MockitoEnvironment(ClassLoader classLoader) {
    this(classLoader, new DependencyChecker().mockitoCheck());
  }

  /**
   * If the version cannot be resolved, the check reports it and the version stays empty, so
   * isAvailable is false and getVersion returns null; inline detection still runs afterwards.
   */
  private MockitoEnvironment(ClassLoader classLoader, DependencyCheck check) {
    this.classLoader = classLoader;
    Optional<Semver> version;
    try {
      version = Optional.of(check.resolveVersion(classLoader));
    } catch (UnresolvedDependencyException e) {
      check.reportUnresolved();
      version = Optional.empty();
    }
    this.version = version;
    inlineMockMakerEnabled = detectInlineMockMaker();
  }

  public boolean isAvailable() {
    return version.isPresent();
  }

  @Nullable
  public Semver getVersion() {
    return version.orElse(null);
  }

  /**
   * Uses semantic version order, so 3.10.0 counts as at least 3.4.0 even though it sorts lower as
   * text; false when Mockito is unavailable.
   */
  public boolean isAtLeast340() {
    return version.map(
        version -> version.isGreaterThanOrEqualTo("3.4.0"))
        .orElse(false);
  }

  public boolean isInlineMockMaker() {
    return inlineMockMakerEnabled;
  }

  private boolean detectInlineMockMaker() {
    // Looked up as a class path resource; if it is absent, the default mock maker applies and the
    // result is false.
    String file = "mockito-extensions/org.mockito.plugins.MockMaker";
    var mockMakerFile = this.classLoader.getResourceAsStream(file);
    if (mockMakerFile == null) {
      return false;
    }

    try (var stream = mockMakerFile) {
      // The MockMaker file names the mock maker to use, either as
      //
      //     mock-maker-inline
      //
      // ... or as the equivalent class name:
      //
      //     org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker
      var actual = IOUtils.toString(mockMakerFile, StandardCharsets.UTF_8).trim();
      // Trimming lets a trailing newline or spaces still match. Any other content, or a failed
      // read, gives false.
      return "mock-maker-inline".equals(actual)
          || "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker"
              .equals(actual);
    } catch (IOException e) {
      return false;
    }
  }
}
