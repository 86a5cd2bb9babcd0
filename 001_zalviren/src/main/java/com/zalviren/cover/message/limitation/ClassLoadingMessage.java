/*
 * Reports a class that failed to load, with an optional class name and an optional cause;
 * getMessage picks the most specific text it has.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Message to be raised when there is a failure to load a class
 */
public class ClassLoadingMessage extends LimitationMessage {

    @Nullable
    public final ClassName className;

    @JsonCreator
    public ClassLoadingMessage(@JsonProperty("className") @Nullable ClassName className,
                               @JsonProperty("cause") @Nullable Throwable e) {
        this.className = className;
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Fallback order: the class name if set, else the cause's message, else unknown. For
        // example, with a null class name and getCauseMessage returning null, the result is Unable
        // to load class unknown.
        String classString = "unknown";
        if (className != null) {
            classString = className.toString();
        } else if (getCauseMessage() != null) {
            classString = getCauseMessage();
        }
        return "Unable to load class " + classString;
    }

    /**
     * @return a fixed list of test instances
     */
    static List<ClassLoadingMessage> createTestInstances() {
        // The samples cover a fully populated message and one where both the class name and the
        // cause are null.
        return Arrays.asList(
                new ClassLoadingMessage(new ClassName("com.example", "MyClass"), new NullPointerException()),
                new ClassLoadingMessage(null, null));
    }
}
