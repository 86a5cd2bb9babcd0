package com.zalviren.dependency.build;

/**
 * The build systems a dependency can be described by.
 */
public enum BuildSystem {
  /**
   * A pseudo BuildSystem for none.
   */
  UNKNOWN("Unidentified"),
  MAVEN("Maven"),
  GRADLE("Gradle");

  /**
   * The description of this build system.
   */
  private String name;

  private BuildSystem(final String name) {
    this.name = name;
  }

  /**
   * Returns the display name rather than the constant name, so UNKNOWN prints as "Unidentified".
   */
  @Override
  public final String toString() {
    return name;
  }
}
