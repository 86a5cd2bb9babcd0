/*
 * Sets the JDK property that allows ambiguous process commands to true for the life of a
 * try-with-resources block, remembering whatever value it had before.
 */
package com.zalviren.dependency.maven;

/** Allow ambiguous commands, on {@code close()} restore the previous state. */
public final class AmbiguousCommandsGuard implements AutoCloseable {

  private final String savedProperty;

  public AmbiguousCommandsGuard() {
    this.savedProperty = System.getProperty(MavenBuildTool.ALLOW_AMBIGUOUS_COMMANDS);
    System.setProperty(MavenBuildTool.ALLOW_AMBIGUOUS_COMMANDS, Boolean.TRUE.toString());
  }

  @Override
  public final void close() {
    // A null saved value means the property was unset beforehand, so it is cleared rather than set
    // back.
    if (this.savedProperty == null) {
      System.clearProperty(MavenBuildTool.ALLOW_AMBIGUOUS_COMMANDS);
    } else {
      System.setProperty(MavenBuildTool.ALLOW_AMBIGUOUS_COMMANDS, this.savedProperty);
    }
  }
}
