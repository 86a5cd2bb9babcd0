/*
 * Reports classes missing from the user's project, holding their names as given but putting only
 * their count in the text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingClassesMessage extends EnvironmentMessage {
  public final List<String> missingClasses;

  public MissingClassesMessage(
      @JsonProperty("missingClasses") final List<String> missingClasses) {
    this.missingClasses = missingClasses;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Uses only the size, so a list of one name gives "There were 1 missing classes from your
    // project"; the list must not be null.
    return "There were " + missingClasses.size() + " missing classes from your project";
  }

  @TestingOnly
  static List<MissingClassesMessage> createTestInstances() {
    return Arrays.asList(
        new MissingClassesMessage(Collections.singletonList("DummyClass")),
        new MissingClassesMessage(Collections.emptyList()));
  }
}
