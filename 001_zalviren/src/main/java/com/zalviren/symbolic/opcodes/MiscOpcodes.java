/*
 * Turns a mixed group of JVM bytecodes that pop one operand into symbolic effects and result
 * provenances. Each constant overrides effects, provenances or both; a constant that overrides
 * neither, such as RETURN or UNSUPPORTED, inherits the defaults below, which give an empty effect
 * set and a null provenance. Effect builders (switch, putstatic, type checks) turn each provenance
 * of the popped operand into one constraint, collected in insertion-ordered sets. Provenance
 * builders wrap each operand provenance in a derived one and return them in a new ProvenanceValue.
 * OpcodeRegistry reads each constant's opcode numbers through getOpcodes to map bytecodes back to
 * the constant.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ANEWARRAY;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ARETURN;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ATHROW;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DRETURN;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FRETURN;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IINC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IRETURN;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LOOKUPSWITCH;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LRETURN;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.MONITORENTER;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.MONITOREXIT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.TABLESWITCH;

import com.zalviren.analysis.symbolic.constraints.provenance.ArrayLengthProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.InstanceOfProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.NewArrayValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.provenance.ProvenanceInterpreter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IincInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TypeInsnNode;
import com.zalviren.symbolic.constraints.ComparisonConstraint;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.symbolic.constraints.FieldAssignConstraint;
import com.zalviren.symbolic.constraints.InstanceOfConstraint;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Miscellaneous opcodes.
 */
public enum MiscOpcodes implements EffectfulOpcode {
  /**
   * Increments a variable provenance.
   */
  INC(IINC) {
    // IINC changes a local in place and pops nothing, so lhs here is the provenance of that local
    // rather than a stack operand.
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e, ProvenanceValue lhs,
        Budget budget) {
      IincInsnNode incInsn = (IincInsnNode) e;

      // Reuses the integer-add logic with the increment as a constant right operand, so iinc 1, 3
      // yields the provenance of local 1 plus constant 3; false marks the result as single-slot,
      // like every int.
      return ArithmeticOp.IADD.buildAbstractValue(lhs,
          new ProvenanceValue(false, new ConstantExpression(incInsn.incr)), budget);
    }
  },

  /**
   * Handling switch operations.
   */
  SWITCH(TABLESWITCH, LOOKUPSWITCH) {
    // One constant covers both switch forms, so the concrete opcode picks the builder; ASM
    // represents each form with its own node class, which is what makes each cast valid.
    @Override
    public final Set<Effect> effects(AbstractInsnNode op, ProvenanceValue lhs, Budget budget) {
      if (op.getOpcode() == TABLESWITCH) {
        return recordTableswitchEffect(((TableSwitchInsnNode) op), lhs);
      } else {
        return recordLookupswitchEffect(((LookupSwitchInsnNode) op), lhs);
      }
    }
  },

  /**
   * Handling return opcode operations.
   */
  RETURN(IRETURN, LRETURN, FRETURN, DRETURN, ARETURN) {},

  /**
   * Puts a static value provenance.
   */
  PUTSTATIC(Opcodes.PUTSTATIC) {
    // The popped operand is the value being stored; PUTSTATIC has no receiver on the stack.
    @Override
    public final Set<Effect> effects(AbstractInsnNode op, ProvenanceValue lhs, Budget budget) {
      FieldInsnNode fieldInsn = (FieldInsnNode) op;
      FieldReference field =
          new FieldReference(ReflectionUtils.toDotName(fieldInsn.owner), fieldInsn.name);

      Set<Effect> effects = new LinkedHashSet<>();

      // A null receiver marks the assignment as static; each provenance of the stored value yields
      // one FieldAssignConstraint and consumes one budget unit.
      lhs.provenances.stream()
          .map(provenance -> new FieldAssignConstraint(null, field, provenance))
          .forEach(constraint -> {
            budget.consume();
            effects.add(constraint);
          });
      return effects;
    }
  },

  /**
   * Getfield opcode operations.
   */
  GETFIELD(Opcodes.GETFIELD) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode op,
        final ProvenanceValue lhs, Budget budget) {
      // Here the popped operand is the object reference, so each of its provenances becomes the
      // receiver of a new FieldProvenance.
      FieldInsnNode fieldInsn = (FieldInsnNode) op;
      FieldReference field =
          new FieldReference(ReflectionUtils.toDotName(fieldInsn.owner), fieldInsn.name);
      // peek runs only while the stream is traversed, so the budget is charged when the
      // ProvenanceValue or its later user consumes the stream, not when this method returns.
      Stream<Provenance> provenances = lhs.provenances.stream()
          .<Provenance>map(provenance -> new FieldProvenance(provenance, field))
          .peek((p) -> budget.consume());

      // The result type comes from the field descriptor, so a descriptor of "I" gives an int-typed
      // value.
      return new ProvenanceValue(Type.getType(fieldInsn.desc), provenances);
    }
  },

  /**
   * Handling new array opcode operations.
   */
  NEWARRAY(Opcodes.NEWARRAY, ANEWARRAY) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e, ProvenanceValue lhs,
        Budget budget) {
      // The popped length operand is ignored; the new array is identified only by the instruction
      // node that allocates it.
      return new ProvenanceValue(false, new NewArrayValue(e));
    }
  },

  /**
   * Handling array length opcode operations.
   */
  ARRAYLENGTH(Opcodes.ARRAYLENGTH) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e, ProvenanceValue lhs,
        Budget budget) {
      // Each provenance of the array reference becomes an ArrayLengthProvenance, charged lazily
      // through peek as in GETFIELD.
      Stream<Provenance> provenances = lhs.provenances.stream()
          .<Provenance>map(ArrayLengthProvenance::new)
          .peek((p) -> budget.consume());
      return new ProvenanceValue(Type.INT_TYPE, provenances);
    }
  },

  /**
   * Inherits both defaults, so these opcodes add no effects and yield a null provenance.
   */
  UNSUPPORTED(ATHROW, MONITORENTER, MONITOREXIT) {},

  /**
   * Handling checkcast opcode operations.
   */
  CHECKCAST(Opcodes.CHECKCAST) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode op, final ProvenanceValue lhs,
        Budget budget) {
      // A successful cast leaves the value unchanged, so the operand's provenance passes through
      // as it is.
      return lhs;
    }

    @Override
    public final Set<Effect> effects(AbstractInsnNode op, ProvenanceValue lhs,Budget budget) {
      // The cast is still recorded as a type constraint on every provenance of the operand.
      return recordTypeCheck(op, lhs, budget);
    }
  },

  /**
   * Handling instanceof opcode operations.
   */
  INSTANCEOF(Opcodes.INSTANCEOF) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode op,
        final ProvenanceValue lhs, Budget budget) {
      TypeInsnNode typeInsn = (TypeInsnNode) op;
      // Each provenance is paired with the tested type descriptor; this stream has no peek, so
      // building it charges no budget.
      Stream<Provenance> provenances = lhs.provenances.stream()
          .map(provenance -> new InstanceOfProvenance(provenance, typeInsn.desc));

      return new ProvenanceValue(ProvenanceInterpreter.OBJECT_TYPE, provenances);
    }

    @Override
    public final Set<Effect> effects(AbstractInsnNode op,
        ProvenanceValue lhs, Budget budget) {
      return recordTypeCheck(op, lhs, budget);
    }
  };

  /**
   * Bytecode numbers that resolve to this constant.
   */
  public final int[] opcodes;

  MiscOpcodes(int ... opcodes) {
    this.opcodes = opcodes;
  }

  /**
   * Default for constants with no constraints to record; Collections.emptySet is immutable, so
   * callers must not add to it.
   */
  @Override
  public Set<Effect> effects(AbstractInsnNode op, ProvenanceValue value, Budget budget) {
    return Collections.emptySet();
  }

  @Override
  public ProvenanceValue provenances(AbstractInsnNode op, ProvenanceValue lhs, Budget budget) {
    return null;
  }

  /**
   * Generates constraints for the lookupswitch operation.
   *
   * @param e the lookup switch to resolve
   * @param lhs the lhs to resolve
   * @return an equality constraint for every key and every provenance of the lhs
   */
  public Set<Effect> recordLookupswitchEffect(LookupSwitchInsnNode e,
      ProvenanceValue lhs) {
    // Builds one equality constraint per switch key and per operand provenance, so keys {1, 5}
    // with two provenances give four constraints; the default branch adds none, and no budget is
    // consumed.
    Set<Effect> effects = new LinkedHashSet<>();

    for (Integer keyInteger : e.keys) {
      int key = keyInteger;
      ConstantExpression constant = new ConstantExpression(key);
      lhs.provenances
          .forEach(provenance -> effects.add(new ComparisonConstraint(
              provenance, constant, ComparisonOpcodes.EQ)));
    }

    return effects;
  }

  /**
   * Generates constraints for the tableswitch operation.
   *
   * @param tableSwitch the table switch to resolve
   * @param lhs the lhs to resolve
   * @return an equality constraint for every value from min to max and every provenance of the lhs
   */
  public Set<Effect> recordTableswitchEffect(TableSwitchInsnNode tableSwitch,
      ProvenanceValue lhs) {
    // Loops from min to max inclusive, so min 2 and max 4 produce constants 2, 3 and 4, each
    // paired with every provenance of the operand under EQ.
    Set<Effect> effects = new LinkedHashSet<>();

    for (int value = tableSwitch.min; value <= tableSwitch.max; ++value) {
      ConstantExpression constant = new ConstantExpression(value);
      lhs.provenances
          .forEach(provenance -> effects.add(
              new ComparisonConstraint(provenance, constant, ComparisonOpcodes.EQ)));
    }

    return effects;
  }

  /**
   * Generates type constraints for a given local.
   *
   * @param e the instruction to resolve
   * @param lhs the lhs to resolve
   * @return a type constraint for every provenance of the lhs
   */
  public Set<Effect> recordTypeCheck(AbstractInsnNode e, ProvenanceValue lhs,
      Budget budget) {
    // The cast holds only for type instructions, which is why both CHECKCAST and INSTANCEOF route
    // here; desc is the internal name of the tested type.
    TypeInsnNode typeInsn = (TypeInsnNode) e;

    Set<Effect> effects = new LinkedHashSet<>();

    // Each provenance yields one InstanceOfConstraint and consumes one budget unit, so an operand
    // with no provenances gives an empty set.
    lhs.provenances.stream()
        .map(provenance -> new InstanceOfConstraint(provenance, typeInsn.desc))
        .forEach(constraint -> {
          budget.consume();
          effects.add(constraint);
        });

    return effects;
  }

  @Override
  public int[] getOpcodes() {
    return opcodes;
  }
}
