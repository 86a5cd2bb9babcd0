/*
 * Reports that a Spring context could not be built because beans were missing. It keeps the list
 * of missing bean names and the class source that was used, both mapped from JSON by the property
 * names on the constructor parameters.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Failed to create the Spring context due to missing beans. */
public class SpringBeanLookupMessage extends LimitationMessage {
  public final String classContents;
  public final List<String> missingBeans;

  /** Constructor. */
  public SpringBeanLookupMessage(
      @JsonProperty("classContents") String classContents,
      @JsonProperty("missingBeans") List<String> missingBeans) {
    this.classContents = classContents;
    this.missingBeans = missingBeans;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The bean list prints in its collection form, then a line break separates it from the class
    // contents. For example, "[a, b] using" is followed by "class MyClass {}" on the next line.
    return "Failed to create Spring context due to missing beans "
        + missingBeans
        + " using\n"
        + classContents;
  }

  @TestingOnly
  static List<SpringBeanLookupMessage> createTestInstances() {
    // The samples cover two bean names, taken from this class and its superclass, and an empty
    // list.
    return Arrays.asList(
        new SpringBeanLookupMessage(
            "class MyClass {}",
            Arrays.asList(
                SpringBeanLookupMessage.class.getName(),
                SpringBeanLookupMessage.class.getSuperclass().getName())),
        new SpringBeanLookupMessage("class MyClass {}", Collections.emptyList()));
  }
}
