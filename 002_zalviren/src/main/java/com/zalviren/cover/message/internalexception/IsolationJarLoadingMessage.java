/*
 * Reports that the isolation jar was not found. It carries the location that was checked and the
 * name of the property a user should set to point at the jar.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** The isolation jar could not be found. */
public class IsolationJarLoadingMessage extends InternalMessage {

  /**
   * May be null, as the constructor allows; it then appears as null between the quotes.
   */
  public final String location;
  /**
   * Quoted back to the user in the text as the property to set.
   */
  public final String isolationJarProperty;

  public IsolationJarLoadingMessage(
      @Nullable @JsonProperty("location") String location,
      @JsonProperty("isolationJarProperty") String isolationJarProperty) {
    this.location = location;
    this.isolationJarProperty = isolationJarProperty;
  }

  @TestingOnly
  static List<IsolationJarLoadingMessage> createTestInstances() {
    // With these values the text reads: could not find the jar at location 'here', please set
    // 'isolationJar'.
    return Collections.singletonList(new IsolationJarLoadingMessage("here", "isolationJar"));
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Could not find isolation jar at location '"
        + location
        + "'. Not initializing isolation Proxy. Please set '"
        + isolationJarProperty
        + "' to the location of the isolation jar.";
  }
}
