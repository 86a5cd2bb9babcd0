/*
 * Reports a class that failed to load, where both the class name and the underlying exception may
 * be absent. Jackson restores it from the "className" and "cause" properties, and getMessage picks
 * the best description it has.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** A class was not found on a classpath. */
public class ClassLoadingMessage extends LimitationMessage {
  @Nullable public final ClassName className;

  /**
   * Constructor used by Jackson.
   *
   * @param className the class we could not load.
   * @param e exception, if any
   */
  @JsonCreator
  public ClassLoadingMessage(
      @Nullable @JsonProperty("className") ClassName className,
      @Nullable @JsonProperty("cause") Throwable e) {
    this.className = className;
    initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Picks the description in this order: the class name, then the cause's message, then the
    // literal "unknown". For example, with no name and getCauseMessage returning "x", the result
    // is "Unable to load class x".
    String description = "unknown";
    if (className != null) {
      description = className.toString();
    } else if (getCauseMessage() != null) {
      description = getCauseMessage();
    }
    return "Unable to load class " + description;
  }

  @TestingOnly
  static List<ClassLoadingMessage> createTestInstances() {
    // The samples cover the fully populated case and the case where both values are null, which
    // exercises the fallback branches.
    return Arrays.asList(
        new ClassLoadingMessage(new ClassName("com.example", "MyClass"), new NullPointerException()),
        new ClassLoadingMessage(null, null));
  }
}
