/*
 * Identifies a class's no-argument constructor as a JVM target, keyed by package and class name.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Member;

import java.util.Objects;
import java.util.Optional;

public final class ConstructorTarget extends JvmTarget {
    public final ClassName classDescriptor;
    public ConstructorTarget(final String packageName, final String className) {
        this.classDescriptor = new ClassName(packageName, className);
    }

    @Override
    public final Optional<Member> getReference() {
        // An empty member name with the descriptor "()V" selects a constructor that takes no
        // arguments and returns void, on the qualified class name.
        return Optional.of(Member.of(classDescriptor.getQualifiedClassName(), "", "()V"));
    }


    @Override
    public final String toString() {
        return classDescriptor.getQualifiedClassName();
    }

    @Override
    public final boolean equals(final Object other) {
        if (null == other)
            return false;

        // Requires an exact class match; two targets are equal when their class descriptors are
        // equal, and hashCode uses the same field so hash-based collections stay consistent.
        if (!Objects.equals(this.getClass(), other.getClass()))
            return false;

        final ConstructorTarget specimen = (ConstructorTarget)other;
        return this.classDescriptor.equals(specimen.classDescriptor);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(classDescriptor);
    }
}
