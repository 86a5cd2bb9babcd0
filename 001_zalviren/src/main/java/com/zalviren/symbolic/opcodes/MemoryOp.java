/*
 * Models JVM array loads and PUTFIELD for symbolic analysis. The load constants push one
 * ArrayLoadValue for each pair of array and index provenances, charging one budget unit per pair
 * and recording no effects. PUTFIELD pushes nothing and records one FieldAssignConstraint for each
 * pair of target and value provenances. The enum-level methods supply the defaults of no effects
 * and a null result.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.AALOAD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.BALOAD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.CALOAD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DALOAD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FALOAD;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.SALOAD;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.constraints.FieldAssignConstraint;
import com.zalviren.analysis.symbolic.constraints.provenance.ArrayLoadValue;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** All memory operator opcodes. */
public enum MemoryOp implements Operation {
  /**
   * The single-word loads for float, reference, byte, char and short elements share this constant
   * with IALOAD, and every result is typed Type.INT_TYPE whatever the element type.
   */
  IALOAD(Opcodes.IALOAD, FALOAD, AALOAD, BALOAD, CALOAD, SALOAD) {
    @Override
    public final ProvenanceValue provenances(
        AbstractInsnNode node, ProvenanceValue array, ProvenanceValue index, Budget budget) {
      // Every array provenance is paired with every index provenance, so 2 arrays and 3 indexes
      // give 6 ArrayLoadValues.
      return new ProvenanceValue(
          Type.INT_TYPE,
          array.provenances.stream()
              .flatMap(
                  arrayProvenance ->
                      index.provenances.stream()
                          .map(
                              indexProvenance -> {
                                budget.consume();
                                return new ArrayLoadValue(arrayProvenance, indexProvenance);
                              })));
    }
  },
  /**
   * LALOAD and DALOAD both load two-word values, so their results are typed Type.LONG_TYPE.
   */
  LALOAD(Opcodes.LALOAD, DALOAD) {
    @Override
    public final ProvenanceValue provenances(
        AbstractInsnNode node, ProvenanceValue array, ProvenanceValue index, Budget budget) {
      return new ProvenanceValue(
          Type.LONG_TYPE,
          array.provenances.stream()
              .flatMap(
                  arrayProvenance ->
                      index.provenances.stream()
                          .map(
                              indexProvenance -> {
                                budget.consume();
                                return new ArrayLoadValue(arrayProvenance, indexProvenance);
                              })));
    }
  },
  PUTFIELD(Opcodes.PUTFIELD) {
    @Override
    public final Set<Effect> effects(
        AbstractInsnNode node, ProvenanceValue target, ProvenanceValue value, Budget budget) {
      Set<Effect> effects = new LinkedHashSet<>();

      FieldInsnNode fieldNode = (FieldInsnNode) node;
      // Type.getObjectType(...).getClassName() turns an internal name such as java/util/List into
      // java.util.List for the field reference.
      FieldReference field =
          new FieldReference(Type.getObjectType(fieldNode.owner).getClassName(), fieldNode.name);
      // One constraint is built per target and value pair, charging budget each time: 2 targets
      // and 2 values give 4 constraints.
      target.provenances.forEach(
          targetProvenance ->
              value.provenances.forEach(
                  valueProvenance -> {
                    budget.consume();
                    effects.add(new FieldAssignConstraint(targetProvenance, field, valueProvenance));
                  }));
      return effects;
    }
  },
  ;

  public final int[] opcodes;

  MemoryOp(int... opcodes) {
    this.opcodes = opcodes;
  }

  /**
   * This is the default for the load constants, which record no effects, and it returns an
   * immutable empty set.
   */
  @Override
  public Set<Effect> effects(
      AbstractInsnNode node, ProvenanceValue a, ProvenanceValue b, Budget budget) {
    return Collections.emptySet();
  }

  @Override
  public ProvenanceValue provenances(
      AbstractInsnNode node, ProvenanceValue array, ProvenanceValue index, Budget budget) {
    // This is the default for PUTFIELD, which pushes no value.
    return null;
  }

  @Override
  public int[] getOpcodes() {
    return this.opcodes;
  }
}
