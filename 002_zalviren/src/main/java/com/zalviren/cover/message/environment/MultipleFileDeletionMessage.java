/*
 * Groups several file deletion failures into one message. Jackson builds it from a list through
 * the annotated constructor, while Java callers may pass the individual FileDeletionMessage values
 * as varargs.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class MultipleFileDeletionMessage extends EnvironmentMessage {

  /**
   * Public and not final, so it can be replaced after construction.
   */
  public List<FileDeletionMessage> causes;

  public MultipleFileDeletionMessage(
      @JsonProperty("causes") final List<FileDeletionMessage> causes) {
    this.causes = causes;
  }

  @JsonIgnore
  public MultipleFileDeletionMessage(final FileDeletionMessage... messages) {
    // Arrays.asList gives a fixed-size list backed by the varargs array. Calling with no arguments
    // yields an empty list, as in the second test instance.
    causes = Arrays.asList(messages);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Cannot delete multiple files";
  }

  @TestingOnly
  static List<MultipleFileDeletionMessage> createTestInstances() {
    return Arrays.asList(
        new MultipleFileDeletionMessage(
            new FileDeletionMessage(
                Paths.get("/path/to/file/one"),
                new IOException("first dummy IO Exception")),
            new FileDeletionMessage(
                Paths.get("/path/to/file/two"),
                new IOException("second dummy IO Exception"))),
        new MultipleFileDeletionMessage());
  }
}
