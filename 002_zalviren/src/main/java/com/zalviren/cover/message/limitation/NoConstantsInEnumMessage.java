/*
 * Reports an enum type that declares no constants, keeping the enum's ClassName as Jackson
 * restores it from "enumClass". The message uses only the simple class name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** Enum has no constants defined. */
public class NoConstantsInEnumMessage extends LimitationMessage {
  public final ClassName enumClass;

  /** Constructor used by Jackson. */
  @JsonCreator
  public NoConstantsInEnumMessage(@JsonProperty("enumClass") ClassName enumClass) {
    this.enumClass = enumClass;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Enum has no constants defined " + enumClass.getSimpleClassName();
  }

  @TestingOnly
  static List<NoConstantsInEnumMessage> createTestInstances() {
    // The sample uses this message class's own ClassName, since building the text needs nothing
    // more than a name.
    return Arrays.asList(
        new NoConstantsInEnumMessage((ClassName.of(NoConstantsInEnumMessage.class))));
  }
}
