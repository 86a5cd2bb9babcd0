package com.zalviren.symbolic.opcodes;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.tir.Tir;

/**
 * Resolves a {@link ProvenanceValue} for a JVM operand stack slot. A
 * {@link com.zalviren.analysis.symbolic.constraints.provenance.Provenance} is able to describe the
 * origins of a particular operand, be it a constant value, a field, an arithmetic result, or
 * others. A {@link ProvenanceHandler} is defined in terms of how the operation affects the stack
 * expressions of its operands.
 */
public interface ProvenanceHandler {
  interface BinaryProvenance {
    /**
     * Computes a result from the instruction and one operand.
     */
    ProvenanceValue provenances(AbstractInsnNode op, ProvenanceValue operand, Budget b);
  }

  interface UnaryProvenance {
    /**
     * Computes a result from the instruction alone, with no operand.
     */
    ProvenanceValue provenances(AbstractInsnNode op);
  }

  interface TernaryProvenance {
    /**
     * Computes a result from the instruction and two operands.
     */
    ProvenanceValue provenances(
        AbstractInsnNode op,
        ProvenanceValue lhs,
        ProvenanceValue index,
        Budget b);
  }

  Tir transform(Tir tir);
}
