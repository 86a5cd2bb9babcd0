/*
 * Reports a pair of options that cannot be used together, stored in the order given as option1 and
 * option2.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A message indicating that two options are incompatible with one another.
 */
public class IncompatibleOptionsMessage extends EnvironmentMessage {

  public final String option1;
  public final String option2;


  public IncompatibleOptionsMessage(
          @JsonProperty("option1") String option1,
          @JsonProperty("option2") String option2
                                   ) {
    this.option1 = option1;
    this.option2 = option2;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The option names are not in the text; they reach a reader only through the public fields,
    // for example "--class-name-template" and "--coverage-reports" in the sample.
    return "Incompatible options";
  }

  static List<IncompatibleOptionsMessage> createTestInstances() {
    return
            Collections.singletonList(
                    new IncompatibleOptionsMessage("--class-name-template", "--coverage-reports"));
  }
}
