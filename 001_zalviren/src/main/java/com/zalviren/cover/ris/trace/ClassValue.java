/*
 * Represents a recorded Class value by its name, and compares and hashes by that name alone.
 */
package com.zalviren.cover.ris.trace;

import java.util.Objects;

public class ClassValue implements Tag {
    public final String name;

    public ClassValue(String name) {
        this.name = name;
    }

    @Override
    public String describe() {
        return this.toString();
    }

    @Override
    public String toString() {
        String d = this.name + ".class";
        // Drops the prefix only for classes directly in java.lang: "java.lang.String" prints as
        // "String.class", while "java.lang.reflect.Method" keeps its full name because its last
        // dot is not at index 9.
        if (this.name.startsWith("java.lang.") && this.name.lastIndexOf('.') == 9) {
            d = d.substring(10);
        }
        return d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassValue that = (ClassValue) o;
        return this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name);
    }
}
