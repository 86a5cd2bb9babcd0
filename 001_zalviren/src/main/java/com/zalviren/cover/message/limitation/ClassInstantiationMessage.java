/*
 * Reports that no instance of a named class could be built, keeping only the ClassName, which
 * Jackson fills from the className property.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message when an instance of a class could not be constructed
 */
public class ClassInstantiationMessage extends LimitationMessage {

    public final ClassName className;

    @JsonCreator
    public ClassInstantiationMessage(@JsonProperty("className") ClassName className) {
        this.className = className;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The text relies on ClassName's toString, so that method decides how the name appears; a
        // null className would print as the word null.
        return "Could not construct an instance of " + className;
    }

    /**
     * @return a fixed list of test instances
     */
    static List<ClassInstantiationMessage> createTestInstances() {
        // A single sample, built from separate package and simple-name parts.
        return Collections.singletonList(new ClassInstantiationMessage(new ClassName("foo.pkg", "Foo")));
    }
}
