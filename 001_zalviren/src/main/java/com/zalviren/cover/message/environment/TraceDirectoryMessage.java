/*
 * Reports an invalid trace directory. It records whether the user specified the directory and
 * whether it is a repository, and keeps the failure as the cause through initCause. Jackson maps
 * isUserSpecified, isRepository and cause to the constructor. getMessage reads neither flag; the
 * text after its prefix comes from the inherited getCauseMessage.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/** An {@link EnvironmentMessage} capturing an error for an invalid trace directory. */
public class TraceDirectoryMessage extends EnvironmentMessage {

  public final boolean isUserSpecified;
  public final boolean isRepository;

  public TraceDirectoryMessage(
      @JsonProperty("isUserSpecified") boolean isUserSpecified,
      @JsonProperty("isRepository") boolean isRepository,
      @JsonProperty("cause") Throwable t) {
    this.isUserSpecified = isUserSpecified;
    this.isRepository = isRepository;
    this.initCause(t);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return new StringBuilder().append("Invalid trace directory: ").append(getCauseMessage())
        .toString();
  }

  /**
   * The samples cover a user-specified repository, a user-specified non-repository and neither
   * flag set, all with the same not-found cause.
   */
  static List<TraceDirectoryMessage> createTestInstances() {
    return Arrays.asList(
        new TraceDirectoryMessage(true, true, new FileNotFoundException("directory /does/not/exist not found")),
        new TraceDirectoryMessage(true, false, new FileNotFoundException("directory /does/not/exist not found")),
        new TraceDirectoryMessage(false, false, new FileNotFoundException("directory /does/not/exist not found")));
  }
}
