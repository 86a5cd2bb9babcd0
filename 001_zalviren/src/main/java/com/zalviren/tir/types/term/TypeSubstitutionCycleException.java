package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import java.lang.reflect.TypeVariable;

/**
 * Thrown when adding a mapping from a {@link TypeVariable} to a {@link TypeDescriptor2}
 * would introduce a cycle in a {@link Substitution}.
 */
@SuppressWarnings("serial")
public final class TypeSubstitutionCycleException
        extends Exception {
    /**
     * No message is passed to the superclass. getMessage builds it from these fields on each call.
     */
    private final String description;
    private final TypeVariable<?> typeVariable;
    private final TypeDescriptor2 type;

    public TypeSubstitutionCycleException(String description, TypeVariable<?> typeVariable,
            TypeDescriptor2 type) {
        this.description = description;
        this.typeVariable = typeVariable;
        this.type = type;
    } // TypeSubstitutionCycleException

    @Override
    public final String getMessage() {
        // The description goes last, after the variable and the term that would close the cycle.
        String message =
                "Adding substitution from " + typeVariable + " to " + type + " would introduce a cycle in the substitution " + description;
        return message;
    }
} // TypeSubstitutionCycleException
