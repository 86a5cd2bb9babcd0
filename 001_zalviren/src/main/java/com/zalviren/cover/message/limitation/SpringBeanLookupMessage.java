/*
 * Records the class source used to build a Spring context together with the bean names that could
 * not be found, and turns both into readable failure text. Both fields bind from JSON properties
 * of the same names; getMessage is ignored by Jackson.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess") /* API Class */ public class SpringBeanLookupMessage
    extends LimitationMessage
{
  public final String classContents;
  public final List<String> missingBeans;

  public SpringBeanLookupMessage(
      @JsonProperty("classContents") String classContents,
      @JsonProperty("missingBeans") List<String> missingBeans)
  {
    this.classContents = classContents;
    this.missingBeans = missingBeans;
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    // The list prints through its own toString, so an empty list shows as [] and the class source
    // follows on a new line.
    return "Failed to create Spring context due to missing beans " +
            missingBeans + " using\n" + classContents;
  }

  static List<SpringBeanLookupMessage> createTestInstances()
  {
    return Arrays.asList(
        new SpringBeanLookupMessage("class MyClass {}",
            Arrays.asList(
                SpringBeanLookupMessage.class.getName(),
                SpringBeanLookupMessage.class.getSuperclass().getName()
            )
        ),
        new SpringBeanLookupMessage("class MyClass {}", Collections.emptyList())
    );
  }
}
