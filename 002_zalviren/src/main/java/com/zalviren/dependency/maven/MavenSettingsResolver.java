package com.zalviren.dependency.maven;

import com.zalviren.fuzztest.analysis.access.modifiers.ModifierFilter;
import com.zalviren.tir.model.classes.reader.ClassInfoReader;

import java.nio.file.Path;
import java.nio.file.Paths;

public class MavenSettingsResolver implements ModifierFilter {

  private static Path resolveUserSettings(final Path mavenHome) {
    // For example, /opt/maven resolves to /opt/maven/conf/settings.xml.
    return mavenHome.resolve(Paths.get("conf", "settings.xml"));
  }

  @Override
  public int filterModifiers(final ClassInfoReader classInfoReader, final Object annotations,
      final int modifiers) {
    // Returns the modifiers unchanged and ignores both the class reader and the annotations.
    return modifiers;
  }
}
