/*
 * Records a runtime type check of an expression against a type given by name. Both parts must be
 * non-null, and equality, hashing and accept all work from that pair.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;

import java.util.Objects;

public final class InstanceOfConstraint implements Effect {

    private Provenance expression;
    private String typeName;

    public InstanceOfConstraint(Provenance expression, String typeName) {
        this.expression = Objects.requireNonNull(expression);
        this.typeName = Objects.requireNonNull(typeName);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof InstanceOfConstraint))
            return false;

        InstanceOfConstraint that = (InstanceOfConstraint) other;

        // The type name is compared as an exact string, so two different spellings of one type
        // give two different constraints.
        return this.expression.equals(that.expression)
            && this.typeName.equals(that.typeName);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(expression, typeName);
    }

    @Override
    public final String toString() {
        return String.format("check: (%s) has type %s", expression, typeName);
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> visitor) {
        return visitor.visitInstanceOf(this.expression, this.typeName);
    }

}
