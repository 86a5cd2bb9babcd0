package com.zalviren.cover.commons.reflect;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A module of an open project: the module's name and the URI of its project file (plus the
 * project's location hash when known). Used as a map key, so it compares by value.
 */
public class ModuleLocation {

  public final String moduleName;

  /** Absolute URI of the project file, as {@link Path#toUri()} gives it. */
  public final String projectUri;

  /** The project's location hash, or null when not known. */
  public final String locationHash;

  public ModuleLocation(String moduleName, Path projectFile) {
    this(moduleName, projectFile, null);
  }

  public ModuleLocation(String moduleName, Path projectFile, String locationHash) {
    this.moduleName = moduleName;
    this.projectUri = projectFile.toAbsolutePath().toUri().toString();
    this.locationHash = locationHash;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ModuleLocation)) {
      return false;
    }
    final ModuleLocation other = (ModuleLocation) o;
    return moduleName.equals(other.moduleName)
        && projectUri.equals(other.projectUri)
        && Objects.equals(locationHash, other.locationHash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(moduleName, projectUri, locationHash);
  }

  @Override
  public String toString() {
    return moduleName + " in " + projectUri;
  }
}
