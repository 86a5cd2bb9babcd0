/*
 * Reports that a named resource could not be extracted, with an optional destination file and an
 * optional cause. The three-argument constructor is the one Jackson uses. The two shorter ones
 * fill the missing parts with null and delegate to it, so every instance is built through the same
 * assignments.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Failure to extract a resource. */
public class ResourceExtractionMessage extends InternalMessage {

  public final String resource;

  /**
   * Null when no destination is given, which is always the case for the two shorter constructors.
   */
  @Nullable public final Path destFile;

  public ResourceExtractionMessage(
      @JsonProperty("resource") String resource,
      @JsonProperty("destFile") @Nullable Path destFile,
      @JsonProperty("cause") @Nullable Exception cause) {
    this.resource = resource;
    this.destFile = destFile;
    initCause(cause);
  }

  /**
   * JsonIgnore on this constructor and the next keeps Jackson from picking them over the full one.
   */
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
    // Nulls are concatenated as text, so without a destination the message reads to destination
    // file null due to, followed by the cause part.
    return "Failed to extract resource "
        + this.resource
        + " to destination file "
        + destFile
        + " due to "
        + getCauseNameAndMessage();
  }

  @TestingOnly
  static List<ResourceExtractionMessage> createTestInstances() {
    // Covers a fully populated message and one whose destination and cause are both null.
    return Arrays.asList(
        new ResourceExtractionMessage("/myresource",
            Paths.get("/tmp/myresource").toAbsolutePath(),
            new IOException("Unable to write file")),
        new ResourceExtractionMessage("/myresource", null, null));
  }
}
