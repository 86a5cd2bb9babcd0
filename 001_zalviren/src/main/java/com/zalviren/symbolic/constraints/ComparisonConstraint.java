/*
 * Records a comparison between two Provenance operands, tagged with a MethodInvoker.Result kind.
 * Equality and hashing cover both operands and the kind, and accept hands all three to
 * ConstraintVisitor.visitComparison.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;

import java.util.Objects;

public final class ComparisonConstraint implements Effect {

    private Provenance left;
    private Provenance right;
    private MethodInvoker.Result kind;

    public ComparisonConstraint(Provenance left, Provenance right, MethodInvoker.Result kind) {
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
        this.kind = Objects.requireNonNull(kind);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other)
            return true;
        if(!(other instanceof ComparisonConstraint))
            return false;

        ComparisonConstraint that;
        that = (ComparisonConstraint) other;

        // Operands are matched by position, so a comparison of a with b does not equal one of b
        // with a. The kind is compared by reference with ==, not with equals.
        return this.left.equals(that.left) &&
                this.right.equals(that.right) &&
                this.kind == that.kind;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(left, right, kind);
    }

    @Override
    public final String toString() {
        return String.format("(%s) %s (%s)", left, kind, right);
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> visitor) {
        return visitor.visitComparison(left, right, kind);
    }

}
