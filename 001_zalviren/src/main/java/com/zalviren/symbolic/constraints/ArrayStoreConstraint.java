/*
 * Records a symbolic store of a value into an array slot, with the array, the index and the value
 * each held as a Provenance. Instances compare and hash by all three parts, so equal stores
 * collapse in hash-based collections. A ConstraintVisitor gets the parts through accept instead of
 * casting the constraint.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;

import java.util.Objects;

public final class ArrayStoreConstraint implements Effect {

    private Provenance array;
    private Provenance index;
    private Provenance value;

    public ArrayStoreConstraint(Provenance array, Provenance index, Provenance value) {
        // Null parts are rejected here, which lets equals and hashCode call methods on every field
        // without null checks.
        this.array = Objects.requireNonNull(array);
        this.index = Objects.requireNonNull(index);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other)
            return true;

        if(!(other instanceof ArrayStoreConstraint))
            return false;

        ArrayStoreConstraint that = (ArrayStoreConstraint) other;

        return this.array.equals(that.array) &&
                this.index.equals(that.index) &&
                this.value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(array, index, value);
    }

    @Override
    public final String toString() {
        return String.format("(%s)[%s] <- %s", array, index, value);
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> visitor) {
        return visitor.visitArrayStore(this.array, this.index, this.value);
    }

}
