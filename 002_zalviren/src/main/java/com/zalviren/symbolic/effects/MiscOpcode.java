/*
 * Handles a mixed set of single-operand instructions: increments, switches, returns, static
 * stores, field and array-length reads, array creation, type checks and a few unmodelled ones.
 * Each constant either builds the tracked value the instruction pushes through provenances,
 * records effects on the popped operand through effects, or does both. Constants that override
 * neither fall back to the shared defaults, which return null and an empty set. GETFIELD,
 * ARRAYLENGTH, PUTSTATIC and the type checks charge the budget once per derived item.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.analysis.symbolic.provenance.effect.ComparisonEffect;
import com.zalviren.analysis.symbolic.provenance.effect.Effect;
import com.zalviren.analysis.symbolic.provenance.effect.FieldStoreEffect;
import com.zalviren.analysis.symbolic.provenance.effect.TypeCheckEffect;
import com.zalviren.analysis.symbolic.provenance.interpreter.ProvenanceTypes;
import com.zalviren.analysis.symbolic.provenance.origins.ArrayLengthProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.ConstantProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.FieldProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.InstanceOfProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.NewObjectProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.Provenance;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IincInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TypeInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum MiscOpcode implements InstructionHandler {

    /**
     * {@code iinc}
     */
    INC(132) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue left,
                Budget budget) {
            // iinc is modelled as an int add of the local's value and a constant holding the
            // increment, reusing IADD's value building; iinc by 3 becomes IADD of left and 3.
            IincInsnNode iincInsn = (IincInsnNode) insn;
            return ArithmeticOpcode.IADD.buildAbstractValue(
                    left,
                    new TrackedValue(false, new Provenance[]{new ConstantProvenance(iincInsn.incr)}),
                    budget);
        }
    },

    /**
     * {@code tableswitch, lookupswitch}
     */
    SWITCH(170, 171) {
        @Override
        public Set<Effect> effects(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            // Each case becomes an equality comparison between the switched value and that case's
            // key; the default branch records nothing.
            if (insn.getOpcode() == Opcodes.TABLESWITCH) {
                return recordTableswitchEffect((TableSwitchInsnNode) insn, value);
            } else {
                return recordLookupswitchEffect((LookupSwitchInsnNode) insn, value);
            }
        }
    },

    /**
     * {@code xreturn}
     */
    RETURN(172, 173, 174, 175, 176), // Nothing to Record

    /**
     * {@code putstatic}
     */
    PUTSTATIC(179) {
        @Override
        public Set<Effect> effects(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            // A static store has no receiver, so the object slot is null. One FieldStoreEffect is
            // made per provenance of the stored value, each charging one budget unit.
            FieldInsnNode fieldInsn = (FieldInsnNode) insn;
            FieldReference fieldRef = new FieldReference(
                    ClassNames.toDottedName(fieldInsn.owner),
                    fieldInsn.name);
            Set<Effect> effects = new LinkedHashSet<>();
            value.provenances.stream()
                    .map(objref -> new FieldStoreEffect(null, fieldRef, objref))
                    .forEach(fse -> {
                        budget.consumeOne();
                        effects.add(fse);
                    });
            return effects;
        }
    },

    /**
     * {@code getfield}
     */
    GETFIELD(180) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue objectRef,
                Budget budget) {
            FieldInsnNode fieldInsn = (FieldInsnNode) insn;
            FieldReference fieldRef = new FieldReference(
                    ClassNames.toDottedName(fieldInsn.owner),
                    fieldInsn.name);
            // Makes one FieldProvenance per provenance of the receiver, typed by the field
            // descriptor. peek runs only when the stream is traversed, so the budget is charged
            // wherever TrackedValue consumes it, not on this line.
            return new TrackedValue(Type.getType(fieldInsn.desc),
                    objectRef.provenances.stream()
                            .map(obj -> new FieldProvenance(obj, fieldRef))
                            .peek(fp -> budget.consumeOne()));
        }
    },

    /**
     * {@code newarray, anewarray}
     */
    NEWARRAY(188, 189) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            // The popped count is ignored; the new array is identified by its creating
            // instruction, as NEW does for objects.
            return new TrackedValue(false, new Provenance[]{new NewObjectProvenance(insn)});
        }
    },

    /**
     * {@code arraylength}
     */
    ARRAYLENGTH(190) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue arrayref,
                Budget budget) {
            // The result is always int, with one ArrayLengthProvenance per array provenance,
            // charged the same lazy way as GETFIELD.
            return new TrackedValue(Type.INT_TYPE, arrayref.provenances.stream()
                    .map(ArrayLengthProvenance::new)
                    .peek(lp -> budget.consumeOne()));
        }
    },

    /**
     * {@code athrow, monitorenter, monitorexit}
     */
    UNSUPPORTED(191, 194, 195), // Unsupported operations

    /**
     * {@code checkcast}
     */
    CHECKCAST(192) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            // The cast does not change where the value came from, so the operand's tracked value
            // is returned unchanged as the result.
            return value;
        }

        @Override
        public Set<Effect> effects(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            return recordTypeCheck(insn, value, budget);
        }
    },

    /**
     * {@code instanceof}
     */
    INSTANCEOF(193) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn, TrackedValue objectRef,
                Budget budget) {
            TypeInsnNode typeInsn = (TypeInsnNode) insn;
            // The result is boolean, with one InstanceOfProvenance per operand provenance; unlike
            // GETFIELD, this stream charges no budget.
            return new TrackedValue(ProvenanceTypes.BOOLEAN,
                    objectRef.provenances.stream()
                            .map(p -> new InstanceOfProvenance(p, typeInsn.desc)));
        }

        @Override
        public Set<Effect> effects(AbstractInsnNode insn, TrackedValue value,
                Budget budget) {
            return recordTypeCheck(insn, value, budget);
        }
    },

    ;

    public final int[] opcodes;

    MiscOpcode(int... opcodes) {
        this.opcodes = opcodes;
    }

    @Override
    public int[] getOpcodes() {
        return opcodes;
    }

    @Override
    public TrackedValue provenances(AbstractInsnNode insn, TrackedValue value,
            Budget budget) {
        // Default for constants without a result override; RETURN and UNSUPPORTED also get the
        // empty effect set below.
        return null;
    }

    @Override
    public Set<Effect> effects(AbstractInsnNode insn, TrackedValue value,
            Budget budget) {
        return Collections.emptySet();
    }

    public Set<Effect> recordLookupswitchEffect(LookupSwitchInsnNode insn,
            TrackedValue value) {
        Set<Effect> effects = new LinkedHashSet<>();
        // Keys are taken as listed: a lookupswitch with keys 10 and 20 over one provenance p gives
        // two effects, p EQ 10 and p EQ 20. No budget is charged.
        for (int constant : insn.keys) {
            ConstantProvenance c = new ConstantProvenance(constant);
            value.provenances.forEach(
                    prov -> effects.add(new ComparisonEffect(prov, c, ComparisonOpcode.EQ)));
        }
        return effects;
    }

    public Set<Effect> recordTableswitchEffect(TableSwitchInsnNode insn,
            TrackedValue value) {
        Set<Effect> effects = new LinkedHashSet<>();
        // Every integer from min to max inclusive is a case, so min 1 and max 3 over two
        // provenances give 6 effects, none charged to the budget.
        for (int i = insn.min; i <= insn.max; ++i) {
            ConstantProvenance c = new ConstantProvenance(i);
            value.provenances.forEach(
                    prov -> effects.add(new ComparisonEffect(prov, c, ComparisonOpcode.EQ)));
        }
        return effects;
    }

    public Set<Effect> recordTypeCheck(AbstractInsnNode insn, TrackedValue value,
            Budget budget) {
        // The cast holds only for checkcast and instanceof, its two callers here. desc is the type
        // operand in ASM's internal-name form, recorded once per provenance with one budget unit
        // each.
        TypeInsnNode typeInsn = (TypeInsnNode) insn;
        Set<Effect> effects = new LinkedHashSet<>();
        value.provenances.stream()
                .map(p -> new TypeCheckEffect(p, typeInsn.desc)).forEach(tce -> {
                    budget.consumeOne();
                    effects.add(tce);
                });
        return effects;
    }
}
