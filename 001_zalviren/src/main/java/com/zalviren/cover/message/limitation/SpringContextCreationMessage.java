/*
 * Reports a failed Spring context creation for a given class source and keeps the underlying
 * failure as the cause. One constructor takes any Throwable, the other wraps a BaseMessage in a
 * BaseException first, so both paths end in initCause.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess") /* API Class */ public class SpringContextCreationMessage
    extends LimitationMessage
{
  public final String classContents;

  public SpringContextCreationMessage(
      @JsonProperty("classContents") String classContents,
      @JsonProperty("cause") Throwable cause)
  {
    this.classContents = classContents;
    initCause(cause);
  }

  public SpringContextCreationMessage(
      String classContents,
      BaseMessage cause)
  {
    this.classContents = classContents;
    // The BaseMessage is wrapped because the cause slot takes a Throwable rather than a message.
    initCause(new BaseException(cause));
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Failed to create Spring context using " + classContents;
  }

  static List<SpringContextCreationMessage> createTestInstances()
  {
    return Collections.singletonList(
        new SpringContextCreationMessage(
            "class MyClass {}",
            new IllegalStateException("A bean is missing",
                new NullPointerException("Got null")
            )
        )
    );
  }
}
