package com.zalviren.cover.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Tool that locates jars needed for agent runs. */
public final class JarLocator {

  private static final Properties coverProperties = new Properties();

  static {
    // Both resources come from the classpath root. cover.properties is loaded second, so its keys
    // override the defaults.
    try (InputStream defaultCoverProperties =
            Configuration2.class.getResourceAsStream("/cover.default.properties");
        InputStream coverProperties = Configuration2.class.getResourceAsStream("/cover.properties")) {
      JarLocator.coverProperties.load(defaultCoverProperties);
      if (coverProperties != null) {
        JarLocator.coverProperties.load(coverProperties);
      }
    } catch (IOException e) {
      // The error is only printed, so lookups may see partly loaded or empty properties.
      e.printStackTrace();
    }
  }

  /**
   * Helper to locate jars either via a system property, via the 'cover.properties' file, or via
   * inferring the location of the jar relative to another jar path.
   *
   * @param name The (system property and/or cover.properties file) name of the variable used to
   *     override the jar location.
   * @param inferenceRoot A directory to search for the jar. Typically this is the directory
   *     containing some other jar that the target jar is shipped with.
   * @return The URI of the located jar.
   */
  public static URI resolveJarUri(String name, Path inferenceRoot) {
    // Precedence: the system property, then cover.properties, then a file named after the key
    // under inferenceRoot.
    String libPath = System.getProperty(name);
    if (libPath == null) {
      libPath = coverProperties.getProperty(name);
    }
    if (libPath != null) {
      try {
        // A URL such as "file:/opt/a.jar" is used as given. A plain path has no protocol and falls
        // through as a file, checked first relative to the working directory and then against
        // inferenceRoot.
        return new URL(libPath).toURI();
      } catch (MalformedURLException | URISyntaxException e) {
        // Fallback assuming this is a physical file
        File file = new File(libPath);
        if (!file.exists()) {
          // Must be a relative path?
          Path path = inferenceRoot.resolve(libPath);
          if (Files.exists(path)) {
            return path.toUri();
          }
        } else {
          return Paths.get(libPath).toUri();
        }
      }
    } else {
      // Must be a relative path?
      Path path = inferenceRoot.resolve(name);
      if (Files.exists(path)) {
        return path.toUri();
      }
    }
    throw new IllegalArgumentException(
        String.format("Could not find jar in inferred location '%s' for '%s'.",
            inferenceRoot.toString(), name));
  }
}
