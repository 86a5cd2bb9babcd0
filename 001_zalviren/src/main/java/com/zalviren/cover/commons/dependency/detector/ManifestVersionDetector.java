/*
 * Finds a dependency's version by resolving a known resource through a class loader and reading
 * the manifest of the archive that holds it. isPresent only checks that the resource resolves.
 * getVersion resolves it again and rewrites the resource URL to point at META-INF/MANIFEST.MF in
 * the same archive. It then returns the first listed main attribute that exists, parsed as a loose
 * semantic version. A missing resource, an I/O error, an unparsable value or no matching key each
 * end in a VersionDetectionException. getVersion is not final, so subclasses can post-process its
 * result.
 */
package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.logging.LogSupport;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Utility class for retrieving the version of a dependency which makes versions available using
 * {@link Manifest} attributes.
 */
public class ManifestVersionDetector implements VersionDetector {
  private static final Logger LOGGER = LogSupport.getLogger(ManifestVersionDetector.class);

  private final String name;
  private final String resourcePath;
  /**
   * Keys are tried in array order; later keys act only as fallbacks when earlier ones are absent
   * from the manifest.
   */
  private final String[] manifestKeys;

  public ManifestVersionDetector(final Dependency dependency, final String resourcePath,
      final String... manifestKeys) {
    this(dependency.getName(), dependency.getGroupId(), dependency.getArtifactId(),
        dependency.getBuildContext(), resourcePath, manifestKeys);
  }

  public ManifestVersionDetector(final String name, final String groupId,
      final String artifactId, final DependencyScope scope, final String resourcePath,
      final String... manifestKeys) {
    this.name = name;
    this.resourcePath = resourcePath;
    this.manifestKeys = manifestKeys;

    // The assert runs only when assertions are enabled; otherwise an empty key array reaches
    // getVersion and ends in the "attributes not found" exception.
    assert manifestKeys.length > 0 : "Expected an array of at least 1 keys to check";
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final boolean isPresent(final ClassLoader loader) {
    // Only the resource lookup is done here, so true does not guarantee that getVersion will find
    // a readable manifest or key.
    return loader.getResource(resourcePath) != null;
  }

  /*
   * Overridden methods
   */

  @Override
  @SneakyThrows
  public Semver getVersion(final ClassLoader loader) {

    // Locate the resource, fail if it's absent
    final URL resource;
    // resourcePath is relative to the loader root, for example
    // "org/apache/derby/mbeans/JDBCMBean.class", and is reused below to locate the archive.
    if ((resource = loader.getResource(resourcePath)) == null) {
      throw new VersionDetectionException(
          String.format("Failed to determine %s version from manifest; resource not found: %s", name,
              resourcePath));
    }

    // Read the manifest of the archive holding the resource
    try {
      // For a URL such as jar:file:/lib/x.jar!/org/a/B.class, this gives
      // jar:file:/lib/x.jar!/META-INF/MANIFEST.MF; without a "!/" plus resourcePath segment the
      // URL is left unchanged.
      final URL url = new URL(
          resource.toString().replace("!/" + resourcePath, "!/META-INF/MANIFEST.MF"));
      final URLConnection connection = url.openConnection();

      // Disable manifest caching in the JVM
      connection.setUseCaches(false);

      // Try-with-resources closes the stream on every exit, including the early return and the
      // throws inside the loop.
      try (InputStream inputStream = connection.getInputStream()) {
        final Manifest manifest = new Manifest(inputStream);
        final Attributes attributes = manifest.getMainAttributes();

        // The first key present in the manifest decides the version
        for (final String manifestKey : manifestKeys) {
          final String raw;
          // A key that is present decides the outcome even when its value fails to parse; the loop
          // does not move on to later keys in that case.
          if ((raw = attributes.getValue(manifestKey)) != null) {

            // Parse leniently; a value that still isn't a version is an error
            try {
              return new Semver(raw, Semver.SemverType.LOOSE);
            } catch (final SemverException exception) {
              throw new VersionDetectionException(
                  String.format("Failed to determine %s version from manifest", name), exception);
            }
          }
        }
      }
    } catch (final IOException exception) {
      // This also covers a malformed rewritten URL, since MalformedURLException is an IOException.
      throw new VersionDetectionException(
          String.format("Failed to determine %s version from manifest", name), exception);
    }

    // Reached only when the manifest was read but none of the keys has a main-attribute value.
    throw new VersionDetectionException(String.format(
        "Failed to determine %s version from manifest; manifest attributes not found: %s", name,
        Arrays.toString(manifestKeys)));

  }

  @Override
  public String toString() {
    // getClass reports the runtime class, so anonymous subclasses show their own generated name
    // here.
    final StringBuilder builder = new StringBuilder()
        .append("Detector:  ").append(getClass().getName()).append("\n")
        .append("Resource:  ").append(resourcePath).append("\n")
        .append("Keys:      ").append(String.join(",", manifestKeys));

    return builder.toString();
  }
}
