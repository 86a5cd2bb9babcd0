/*
 * Records an invokedynamic call site as the ASM instruction node together with its argument
 * Provenances. Equality and hashing combine the node's own equals with an element-by-element
 * comparison of the argument list. accept passes both parts to visitInvokeDynamic.
 */
package com.zalviren.symbolic.constraints;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.List;
import java.util.Objects;

public final class InvokeDynamicConstraint implements Effect {

    private InvokeDynamicInsnNode node;
    private List<? extends Provenance> arguments;

    public InvokeDynamicConstraint(InvokeDynamicInsnNode node, List<? extends Provenance> arguments) {
        this.node = Objects.requireNonNull(node);
        this.arguments = Objects.requireNonNull(arguments);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other)
            return true;

        if(!(other instanceof InvokeDynamicConstraint))
            return false;

        InvokeDynamicConstraint that = (InvokeDynamicConstraint) other;

        return this.node.equals(that.node) &&
                this.arguments.equals(that.arguments);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(node, arguments);
    }

    @Override
    public final String toString() {
        // The node is shown by its identity hash in hex, not by its contents. This tells printed
        // call sites apart within one run, but the number changes from run to run.
        return String.format("INVOKEDYNAMIC@%x with %s", System.identityHashCode(node), arguments);
    }

    @Override
    public final <T> T accept(ConstraintVisitor<T> constraintVisitor) {
        return constraintVisitor.visitInvokeDynamic(node, arguments);
    }
}
