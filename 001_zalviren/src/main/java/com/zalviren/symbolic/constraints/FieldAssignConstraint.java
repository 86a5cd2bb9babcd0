/*
 * Records an assignment of a value to a field, with an optional receiver expression. A null target
 * means an assignment with no receiver object. equals, hashCode and toString each handle that
 * case, and accept passes the null through to the visitor.
 */
package com.zalviren.symbolic.constraints;

import java.util.Objects;

import javax.annotation.Nullable;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.FieldReference;

public final class FieldAssignConstraint implements Effect {

    @Nullable
    private Provenance target;
    private FieldReference field;
    private Provenance value;

    public FieldAssignConstraint(@Nullable Provenance target, FieldReference field, Provenance value) {
        this.target = target;
        this.field = Objects.requireNonNull(field);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other)
            return true;

        if(!(other instanceof FieldAssignConstraint))
            return false;
        FieldAssignConstraint that = (FieldAssignConstraint) other;

        // Objects.equals counts two null targets as equal, so two receiver-less assignments of the
        // same field and value match.
        return Objects.equals(this.target, that.target) &&
                this.field.equals(that.field) &&
                this.value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(target, field, value);
    }

    @Override
    public final String toString() {
        // Without a target this prints "field <- value". With a target it prints "(target).field
        // <- value".
        return target == null
            ? String.format("%s <- %s", field, value)
            : String.format("(%s).%s <- %s", target, field, value);
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> visitor) {
        return visitor.visitFieldAssign(this.target, this.field, this.value);
    }
}
