/*
 * Lists temporary files that were created but not removed, and joins their paths into one warning
 * line. Jackson builds it through the @JsonCreator constructor from the temporaryFiles property.
 * Unlike the other messages here, the field is public and not final, so it can be reassigned after
 * construction.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** An {@link EnvironmentMessage} capturing the failure to delete temporary files. */
public class TemporaryFilesCreatedButNotDeletedMessage extends EnvironmentMessage {
  public List<Path> temporaryFiles;

  public static List<TemporaryFilesCreatedButNotDeletedMessage> createTestInstances() {
    return Arrays.asList(
        new TemporaryFilesCreatedButNotDeletedMessage(Collections.emptyList()),
        new TemporaryFilesCreatedButNotDeletedMessage(
            Arrays.asList(
                Paths.get("first").toAbsolutePath(), Paths.get("second").toAbsolutePath())));
  }

  @JsonCreator
  public TemporaryFilesCreatedButNotDeletedMessage(
      @JsonProperty("temporaryFiles") List<Path> temporaryFiles) {
    this.temporaryFiles = temporaryFiles;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Paths are joined with ", ", so the two-file sample gives the absolute first and second paths
    // separated by a comma. An empty list leaves nothing after the colon, and a null list throws
    // NullPointerException at stream().
    String joined =
        temporaryFiles.stream()
            .map(Path::toString)
            .collect(Collectors.joining(", "));
    return "The following temporary files were created but not deleted: " + joined;
  }
}
