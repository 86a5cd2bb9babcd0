/*
 * Reports that the isolation jar was not found at a location, holding that location and the name
 * of the property a user should set; getMessage quotes both.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class IsolationJarLoadingMessage extends InternalMessage {
  public final String location;
  public final String isolationJarProperty;

  public IsolationJarLoadingMessage(
      @Nullable @JsonProperty("location") String location,
      @JsonProperty("isolationJarProperty") String isolationJarProperty) {
    this.location = location;
    this.isolationJarProperty = isolationJarProperty;
  }

  static List<IsolationJarLoadingMessage> createTestInstances() {
    return Collections.singletonList(
        new IsolationJarLoadingMessage("here", "isolationJar"));
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // A null location prints as null between the quotes. With the test instance the text runs
    // "...at location 'here'. ... Please set 'isolationJar'."
    return "Could not find isolation jar at location '"
     + location
     + "'. Not initializing isolation Proxy. Please set '" + isolationJarProperty + "'.";
  }
}
