/*
 * Reports that no constructor could be found to build a given class; getMessage names the class by
 * its simple name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NoSuitableConstructorMessage extends LimitationMessage {

    /**
     * Set by the constructor from the JSON property classUnderTest rather than className.
     */
    public final ClassName className;

    @JsonCreator
    public NoSuitableConstructorMessage(@JsonProperty("classUnderTest") ClassName className) {
        this.className = className;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        StringBuilder message = new StringBuilder("No suitable constructor to instantiate ");
        // Uses getSimpleClassName rather than the full ClassName, so two classes with the same
        // simple name read alike.
        message.append(className.getSimpleClassName());
        return message.toString();
    }
    /**
     * @return a fixed list of test instances
     */
    static List<NoSuitableConstructorMessage> createTestInstances() {
        // A single sample built from Object's class.
        return Arrays.asList(
                new NoSuitableConstructorMessage(ClassName.fromClass(Object.class))
        );
    }
}
