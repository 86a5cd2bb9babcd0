package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Indicates that a file could not be installed into the maven repository. */
public class MavenInstallFileMessage extends EnvironmentMessage {

  /** The command that failed. */
  public final String command;

  /**
   * Construct a new MavenInstallFileMessage with a helpful string describing the reason the
   * installation of the file failed.
   *
   * @param command The command that failed.
   */
  public MavenInstallFileMessage(@JsonProperty("command") String command) {
    this.command = command;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Appends the failed command verbatim, e.g. "Failed to install file into maven repository: mvn
    // install-file file=myfile.jar".
    return "Failed to install file into maven repository: " + command;
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MavenInstallFileMessage> createTestInstances() {
    return Collections.singletonList(new MavenInstallFileMessage("mvn install-file file=myfile.jar"));
  }
}
