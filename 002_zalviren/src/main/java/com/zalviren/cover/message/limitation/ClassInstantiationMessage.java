/*
 * Reports a class that could not be instantiated and carries only its ClassName, which Jackson
 * restores from the "className" property. getMessage builds the text from that name's string form
 * and is excluded from JSON.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Indicates that we could not create an instance of a class. */
public class ClassInstantiationMessage extends LimitationMessage {
  public final ClassName className;

  /** Constructor used by Jackson. */
  @JsonCreator
  public ClassInstantiationMessage(@JsonProperty("className") ClassName className) {
    this.className = className;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Could not construct an instance of " + className;
  }

  @TestingOnly
  static List<ClassInstantiationMessage> createTestInstances() {
    // One sample with a package and a simple name is enough, since the message has a single shape.
    return Collections.singletonList(
        new ClassInstantiationMessage(new ClassName("foo.pkg", "Foo")));
  }
}
