/*
 * Reports method specifications rejected for an option, keeping the option name and the offending
 * prefixes. Jackson uses the @JsonCreator constructor to rebuild it from "optionName" and
 * "invalidPrefixes".
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InvalidMethodSpecificationMessage extends EnvironmentMessage {
  public final String optionName;
  public final List<String> invalidPrefixes;

  @JsonCreator
  public InvalidMethodSpecificationMessage(
          @JsonProperty("optionName") String optionName,
          @JsonProperty("invalidPrefixes") List<String> invalidPrefixes) {
    super();
    this.optionName = optionName;
    this.invalidPrefixes = invalidPrefixes;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The list prints in List form, so the third sample gives "Invalid method specification
    // '[com.example.]' in 'entry points'" and an empty list shows '[]'.
    return "Invalid method specification '"+ invalidPrefixes +"' in '" + optionName + "'";
  }

  static List<InvalidMethodSpecificationMessage> createTestInstances() {
    // The samples cover an empty list, a full method descriptor and a bare package prefix.
    return Arrays.asList(
            new InvalidMethodSpecificationMessage("--dummy", Collections.emptyList()),
            new InvalidMethodSpecificationMessage("--exclude-observers", Collections.singletonList("com.example.Class.method:()V")),
            new InvalidMethodSpecificationMessage("entry points", Collections.singletonList("com.example."))
            );
  }
}
