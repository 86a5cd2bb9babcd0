package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class MultipleFileDeletionMessage extends EnvironmentMessage {

  /**
   * Not final and not copied, so the list can be replaced or changed after construction.
   */
  public List<FileDeletionMessage> causes;

  /**
   * Create a new MultipleFileDeletionMessage to indicate that the attempt to delete the paths
   * given failed multiple times.
   *
   * @param causes a list of causes that caused each file deletion to fail.
   */
  public MultipleFileDeletionMessage(@JsonProperty("causes") List<FileDeletionMessage> causes) {
    this.causes = causes;
  }

  /**
   * Create a new MultipleFileDeletionMessage to indicate that the attempt to delete the paths
   * given failed multiple times.
   *
   * @param causes an array of causes that caused each file deletion to fail.
   */
  @JsonIgnore
  public MultipleFileDeletionMessage(FileDeletionMessage... causes) {
    // Arrays.asList is fixed-size and backed by the varargs array. A call with no arguments gives
    // an empty list, not null.
    this.causes = Arrays.asList(causes);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Cannot delete multiple files";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MultipleFileDeletionMessage> createTestInstances() {
    // The second instance uses the empty varargs form.
    return Arrays.asList(
        new MultipleFileDeletionMessage(
            new FileDeletionMessage(
                Paths.get("/path/to/file/one"), new IOException("first dummy IO Exception")),
            new FileDeletionMessage(
                Paths.get("/path/to/file/two"), new IOException("second dummy IO Exception"))),
        new MultipleFileDeletionMessage());
  }
}
