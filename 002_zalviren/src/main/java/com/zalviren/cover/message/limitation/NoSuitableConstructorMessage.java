/*
 * Reports a class for which no usable constructor was found. It reads the ClassName from the JSON
 * property "classUnderTest" and keeps it in the className field, and getMessage prints only the
 * simple name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** Could not find a constructor to instantiate the class in question. */
public class NoSuitableConstructorMessage extends LimitationMessage {
  public final ClassName className;

  /** Constructor used by Jackson. */
  @JsonCreator
  public NoSuitableConstructorMessage(@JsonProperty("classUnderTest") ClassName className) {
    this.className = className;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "No suitable constructor to instantiate " + className.getSimpleClassName();
  }

  @TestingOnly
  static List<NoSuitableConstructorMessage> createTestInstances() {
    // The sample uses Object's ClassName, so the text ends with that class's simple name.
    return Arrays.asList(new NoSuitableConstructorMessage(ClassName.of(Object.class)));
  }
}
