/*
 * Reports fields that have no observers, as a list of field references that Jackson fills from the
 * fields property.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Observers are missing for some fields
 */
public class MissingObserverMessage extends LimitationMessage {

    public final List<FieldReference> fields;

    @JsonCreator
    public MissingObserverMessage(@JsonProperty("fields") List<FieldReference> fields) {
        this.fields = fields;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The list's toString is appended as is, so an empty list gives Missing observers for []
        // and a null list gives Missing observers for null.
        return "Missing observers for " + fields;
    }

    /**
     * @return a fixed list of test instances
     */
    static List<MissingObserverMessage> createTestInstances() {
        // The samples reuse field names across two classes, so references must differ by class as
        // well as by name, and an empty list covers the empty case.
        List<FieldReference> fields = Arrays.asList(
                new FieldReference("com.example.Class", "foo"),
                new FieldReference("com.example.Class", "bar"),
                new FieldReference("com.example.Silly", "foo"));
        return Arrays.asList(
                new MissingObserverMessage(fields),
                new MissingObserverMessage(Collections.<FieldReference>emptyList()));
    }
}
