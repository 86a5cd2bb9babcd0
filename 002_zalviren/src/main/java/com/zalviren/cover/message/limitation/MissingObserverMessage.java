/*
 * Reports fields for which no observers were found. It keeps the list of field references that
 * Jackson restores from "fields", and getMessage prints that list in its own string form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.FieldRef;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Could not find observers for the fields in question. */
public class MissingObserverMessage extends LimitationMessage {
  public final List<FieldRef> fields;

  @JsonCreator
  public MissingObserverMessage(@JsonProperty("fields") List<FieldRef> fields) {
    // The list is stored as given, with no copy, so later changes to the caller's list show up in
    // the message.
    this.fields = fields;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Missing observers for " + fields;
  }

  @TestingOnly
  static List<MissingObserverMessage> createTestInstances() {
    List<FieldRef> fieldList =
        Arrays.asList(
            new FieldRef("com.example.Class", "foo"),
            new FieldRef("com.example.Class", "bar"),
            new FieldRef("com.example.Silly", "foo"));

    // The samples hold three fields across two classes and an empty list, and the empty list
    // prints as "Missing observers for []".
    return Arrays.asList(
        new MissingObserverMessage(fieldList), new MissingObserverMessage(Collections.emptyList()));
  }
}
