/*
 * Reports that a class's static initializer failed, holding the optional class name and the thrown
 * failure as cause, both restored from JSON through the annotated constructor.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("WeakerAccess") /* API Class */ public class StaticInitializerMessage
    extends LimitationMessage
{
  /**
   * May be null when the failing class is not known; the test instances cover both cases.
   */
  @Nullable
  public final ClassName className;

  @JsonCreator
  public StaticInitializerMessage(
      @JsonProperty("className") @Nullable ClassName className,
      @JsonProperty("cause") Throwable cause)
  {
    this.className = className;
    initCause(cause);
  }

  @JsonIgnore
  @Override public String getMessage() {
    // A null className is rendered as the text null.
    return "Static initializer failed for " + className;
  }

  static List<StaticInitializerMessage> createTestInstances()
  {
    return Arrays.asList(
        new StaticInitializerMessage(
            ClassName.fromQualifiedName("com.example.MyClass"), new RuntimeException()),
        new StaticInitializerMessage(null, new RuntimeException()));
  }
}
