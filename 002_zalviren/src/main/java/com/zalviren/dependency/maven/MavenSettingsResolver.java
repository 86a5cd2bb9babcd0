/*
 * Derives a Maven home's settings file as conf/settings.xml beneath it.
 */
package com.zalviren.dependency.maven;

import java.nio.file.Path;
import java.nio.file.Paths;

public class MavenSettingsResolver {

  private static Path resolveUserSettings(final Path mavenHome) {
    return mavenHome.resolve(Paths.get("conf", "settings.xml"));
  }
}
