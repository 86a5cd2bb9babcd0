package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingClassesMessage extends EnvironmentMessage {
  public final List<String> missingClasses;

  /**
   * Creates a new message representing missing classes.
   *
   * @param missingClasses The list of fully qualified missing class names.
   */
  public MissingClassesMessage(@JsonProperty("missingClasses") List<String> missingClasses) {
    this.missingClasses = missingClasses;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The count is the list size, duplicates included. An empty list gives "There were 0 missing
    // classes from your project", and a null list makes this throw.
    return "There were " + missingClasses.size() + " missing classes from your project";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MissingClassesMessage> createTestInstances() {
    return Arrays.asList(
        new MissingClassesMessage(Collections.singletonList("DummyClass")),
        new MissingClassesMessage(Collections.emptyList()));
  }
}
