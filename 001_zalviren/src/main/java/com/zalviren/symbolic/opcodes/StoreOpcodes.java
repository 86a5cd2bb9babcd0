/*
 * Models the array store bytecodes, which pop an array reference, an index and a value. effects
 * records one ArrayStoreConstraint for each combination of their provenances, and provenances
 * returns null because a store pushes nothing onto the stack.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.AASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.BASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.CASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LASTORE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.SASTORE;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.opcodes.EffectHandlers.TernaryEffect;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.symbolic.constraints.ArrayStoreConstraint;
import com.zalviren.symbolic.constraints.Effect;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Opcodes that store a value from the stack into an array.
 */
public enum StoreOpcodes implements Opcode, TernaryEffect {
  /**
   * Opcodes that model ASTORE operations.
   */
  ASTORE(IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE) {
  };

  /**
   * Bytecode numbers for every element type of array store, all resolved to the single ASTORE
   * constant.
   */
  public final int[] opcodes;

  StoreOpcodes(int ... opcodes) {
    this.opcodes = opcodes;
  }

  @Override
  public Set<Effect> effects(AbstractInsnNode op, ProvenanceValue array, ProvenanceValue index,
      ProvenanceValue value, Budget budget) {
    Set<Effect> newEffects = new LinkedHashSet<>();

    // Takes the cross product of the three provenance sets, so 2 array, 1 index and 3 value
    // provenances give 6 constraints and consume 6 budget units; if any operand has no
    // provenances, the result is empty.
    for (Provenance arrayProvenance : array.provenances) {
      for (Provenance indexProvenance : index.provenances) {
        for (Provenance valueProvenance : value.provenances) {
          budget.consume();
          newEffects.add(
              new ArrayStoreConstraint(arrayProvenance, indexProvenance, valueProvenance));
        }
      }
    }
    return newEffects;
  }

  public ProvenanceValue provenances(
      AbstractInsnNode op, ProvenanceValue lhs, ProvenanceValue index, ProvenanceValue value,
      Budget budget) {
    return null;
  }

  @Override
  public int[] getOpcodes() {
    return opcodes;
  }
}
