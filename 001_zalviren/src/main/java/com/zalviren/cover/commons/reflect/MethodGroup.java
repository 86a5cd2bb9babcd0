/*
 * Groups method signatures that share one class, taking the class name from the first signature
 * and keeping the given list as is. Equality, hashing and ordering look only at that first,
 * representative signature, so two groups with the same first method but different remaining
 * methods count as equal. Iteration and the string form cover every method.
 */
package com.zalviren.cover.commons.reflect;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A {@link MethodGroup} describes a non-empty group of method signatures that all belong to the
 * same class.
 */
public final class MethodGroup implements Comparable, Iterable<MethodSignature>
{
    private final String className;
    private final List<MethodSignature> methods;

    public MethodGroup(final List<MethodSignature> methods)
    {
        // Assertions run only when enabled; otherwise an empty list fails at the get(0) below with
        // an IndexOutOfBoundsException.
        assert !methods.isEmpty() : "method group cannot be empty";

        this.className = methods.get(0).className;
        this.methods = methods;

        assert methods.stream().allMatch(m -> m.className.equals(className))
            : "all methods in a method group must belong to the same class";
    }

    public MethodGroup(final MethodSignature methodSignature)
    {
        this.className = methodSignature.className;
        this.methods = Collections.singletonList(methodSignature);
    }

    public final String getClassName()
    {
        return className;
    }

    public final List<MethodSignature> getMethods()
    {
        return methods;
    }

    public final String getPackage()
    {
        return ClassNames.getPackageName(className);
    }

    /** @return the first method signature of the group. */
    public final MethodSignature getRepresentativeMethod()
    {
        return methods.get(0);
    }

    @Override
    public final int hashCode()
    {
        // Hashes the representative alone so it stays consistent with equals.
        return Objects.hash(getRepresentativeMethod());
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof MethodGroup))
        {
            return false;
        }
        MethodGroup that = (MethodGroup)obj;
        return getRepresentativeMethod().equals(that.getRepresentativeMethod());
    }

    @Override
    public final String toString()
    {
        return MethodSignature.describeAll(methods);
    }

    @Override
    public final Iterator<MethodSignature> iterator()
    {
        return methods.iterator();
    }

    @Override
    public final int compareTo(Object o)
    {
        // Any argument that is not a MethodGroup throws ClassCastException at the cast.
        return getRepresentativeMethod().compareSignatures(((MethodGroup)o).getRepresentativeMethod());
    }
}
