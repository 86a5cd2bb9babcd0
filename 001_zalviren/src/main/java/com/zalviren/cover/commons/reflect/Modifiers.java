/*
 * Wraps a raw int of java.lang.reflect.Modifier flags, set at construction, and renders them as
 * source keywords through Modifier.toString; NONE holds the zero mask.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Modifier;

/**
 * Wrapper around Java modifier flags.
 */
public final class Modifiers {

    @JsonIgnore
    private int modifiers;

    @JsonCreator
    public Modifiers(@JsonProperty("modifier") int modifiers) {
        this.modifiers = modifiers;
    }

    @JsonIgnore
    public static final Modifiers NONE = new Modifiers(0);

    @Override
    @JsonIgnore
    public final String toString() {
        // A mask of 9 (PUBLIC 1 plus STATIC 8) prints as "public static", and 0 prints as an empty
        // string.
        return Modifier.toString(this.modifiers);
    }
}
