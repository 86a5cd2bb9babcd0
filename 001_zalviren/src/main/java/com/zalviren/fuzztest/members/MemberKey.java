/*
 * Identifies either a method, through its Environment, or a field, through its name, with exactly
 * one of the two set. Equality and hashing use both fields. Ordering puts every method key before
 * every field key; method keys are ordered by their Environment's key and field keys by name.
 * ObservedMemberAssertions sorts call steps by these keys so that calls on the same member end up
 * next to each other.
 */
package com.zalviren.fuzztest.members;

import com.zalviren.tir.types.Environment;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A key identifying either a method ({@link #executableType executableType}) or field ({@link #fieldName fieldName}).
 */
public class MemberKey implements Comparable<MemberKey> {
    @Nullable
    private final Environment executableType;
    @Nullable
    private final String fieldName;

    private MemberKey(@Nullable Environment executableType, @Nullable String fieldName) {
        // Checked only when JVM assertions are enabled; the two factory methods are the only
        // callers.
        assert (executableType == null) ^ (fieldName == null) : "Exactly one of executableType and fieldName must be null";
        this.executableType = executableType;
        this.fieldName = fieldName;
    }

    public static MemberKey forExecutable(Environment executableType) {
        return new MemberKey(executableType, null);
    }

    public static MemberKey forField(String fieldName) {
        return new MemberKey(null, fieldName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemberKey)) {
            return false;
        }

        MemberKey that = (MemberKey) o;
        return Objects.equals(this.executableType, that.executableType)
            && Objects.equals(this.fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.executableType, this.fieldName);
    }

    @Override
    public int compareTo(MemberKey other) {
        // Both keys are fields: they are ordered by name, so "a" comes before "b".
        if (this.executableType == null && other.executableType == null) {
            // Both are fields
            assert this.fieldName != null && other.fieldName != null : "Expected non-null field names";
            return this.fieldName.compareTo(other.fieldName);
        }
        // Both keys are methods: they are ordered by comparing the keys of their Environments.
        if (this.executableType != null && other.executableType != null) {
            // Both are methods
            return this.executableType.getKey().compareTo(other.executableType.getKey());
        }
        // Mixed case: a field compared with a method gives 1 and a method compared with a field
        // gives -1, so all methods sort first.
        if (this.executableType == null) {
            // This is a field, they are a method
            return 1;
        }
        // Else: this is a method, they are a field
        return -1;
    }
}
