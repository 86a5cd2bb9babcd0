/*
 * Reports a failure to extract a named resource, with an optional destination path and an optional
 * causing exception. The two Jackson-ignored constructors fill the missing parts with null and
 * delegate to the full constructor that Jackson uses. getMessage prints all three parts in one
 * sentence.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Message for an issue found trying to extract a resource. */
public class ResourceExtractionMessage extends InternalMessage {
  public final String resource;
  /**
   * Null when the object is built through either short constructor.
   */
  @Nullable public final Path destFile;

  public ResourceExtractionMessage(
      @JsonProperty("resource") String resource,
      @Nullable @JsonProperty("destFile") Path destFile,
      @Nullable @JsonProperty("cause") Exception cause) {
    this.resource = resource;
    this.destFile = destFile;
    initCause(cause);
  }

  @JsonIgnore
  public ResourceExtractionMessage(String resource) {
    this(resource, null, null);
  }

  @JsonIgnore
  public ResourceExtractionMessage(String resource, Exception cause) {
    this(resource, null, cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    StringBuilder message = new StringBuilder();
    // Null parts are not skipped. StringBuilder.append writes a null destFile as the text "null",
    // so the second test instance reads "...to destination file null due to...".
    message
        .append("Failed to extract resource ")
        .append(resource)
        .append(" to destination file ")
        .append(destFile)
        .append(" due to ")
        .append(getCauseNameAndMessage());
    return message.toString();
  }

  /**
   * Covers both cases: every field set, and destination and cause both null.
   */
  static List<ResourceExtractionMessage> createTestInstances() {
    return Arrays.asList(
        new ResourceExtractionMessage(
            "/myresource",
            Paths.get("/tmp/myresource").toAbsolutePath(),
            new IOException("Unable to write file")),
        new ResourceExtractionMessage("/myresource", null, null));
  }
}
