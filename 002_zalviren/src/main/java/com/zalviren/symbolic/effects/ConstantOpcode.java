/*
 * Builds the tracked value pushed by instructions that take no stack operands: literal constants,
 * static field reads, object creation and jsr. Each constant's provenances wraps one provenance
 * derived from the instruction alone. Where a boolean is passed to TrackedValue, it is true only
 * for long and double values, which take two JVM stack slots. The shared effects method returns an
 * empty set, so these instructions push values without recording effects.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.analysis.symbolic.provenance.effect.Effect;
import com.zalviren.analysis.symbolic.provenance.origins.ConstantProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.FieldProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.NewObjectProvenance;
import com.zalviren.analysis.symbolic.provenance.origins.Provenance;
import com.zalviren.analysis.symbolic.provenance.origins.UnknownProvenance;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IntInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;

import java.util.Collections;
import java.util.Set;

public enum ConstantOpcode implements OpcodeHandler,
        ProvenanceRule.NullaryProvenanceRule {

    /**
     * {@code aconst_null}
     */
    NULL(1) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            return new TrackedValue(false, new Provenance[]{new ConstantProvenance(null)});
        }
    },

    /**
     * {@code xconst_x}
     */
    ICONST(2, 3, 4, 5, 6, 7, 8) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // The offset maps the opcode to the int it pushes: iconst_m1 (opcode 2) gives -1 and
            // iconst_5 (opcode 8) gives 5.
            return new TrackedValue(false,
                    new Provenance[]{new ConstantProvenance(insn.getOpcode() - 3)});
        }
    },
    LCONST(9, 10) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // Subtracting a long literal makes the result a Long, so lconst_0 yields 0L and
            // lconst_1 yields 1L.
            return new TrackedValue(true,
                    new Provenance[]{new ConstantProvenance(insn.getOpcode() - 9L)});
        }
    },
    FCONST(11, 12, 13) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // The float literal makes the subtraction float: opcode 11 gives 0.0f and opcode 13
            // gives 2.0f.
            return new TrackedValue(false,
                    new Provenance[]{new ConstantProvenance(insn.getOpcode() - 11f)});
        }
    },
    DCONST(14, 15) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // The same pattern for doubles: opcode 14 gives 0.0 and 15 gives 1.0, both flagged
            // wide.
            return new TrackedValue(true,
                    new Provenance[]{new ConstantProvenance(insn.getOpcode() - 14d)});
        }
    },

    /**
     * {@code bipush, sipush}
     */
    PUSH(16, 17) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // The cast relies on ASM representing bipush and sipush as IntInsnNode; operand is the
            // pushed value itself.
            IntInsnNode intInsn = (IntInsnNode) insn;
            return new TrackedValue(false,
                    new Provenance[]{new ConstantProvenance(intInsn.operand)});
        }
    },

    /**
     * {@code ldc}
     */
    LDC(18) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            LdcInsnNode ldcInsn = (LdcInsnNode) insn;
            Object constant = ldcInsn.cst;
            // ASM folds ldc_w and ldc2_w into this opcode, so cst may be a Long or Double. Those
            // are the only two types flagged as wide.
            boolean wide = constant instanceof Long || constant instanceof Double;
            return new TrackedValue(wide, new Provenance[]{new ConstantProvenance(constant)});
        }
    },

    /**
     * {@code jsr}
     */
    UNSUPPORTED(168) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // jsr is not modelled; its pushed return address is tracked only as UnknownProvenance.
            return new TrackedValue(false, new Provenance[]{UnknownProvenance.INSTANCE});
        }
    },

    /**
     * {@code getstatic}
     */
    GET_STATIC(178) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            FieldInsnNode fieldInsn = (FieldInsnNode) insn;
            FieldReference field = new FieldReference(
                    ClassNames.toDottedName(fieldInsn.owner),
                    fieldInsn.name);
            return new TrackedValue(Type.getType(fieldInsn.desc),
                    new Provenance[]{new FieldProvenance(null, field)});
        }
    },

    /**
     * {@code new}
     */
    NEW(187) {
        @Override
        public TrackedValue provenances(AbstractInsnNode insn) {
            // The provenance records the instruction node, tying the object to its allocation
            // site.
            return new TrackedValue(false,
                    new Provenance[]{new NewObjectProvenance(insn)});
        }
    },

    ;

    public final int[] opcodes;

    ConstantOpcode(int... opcodes) {
        this.opcodes = opcodes;
    }

    @Override
    public int[] getOpcodes() {
        return opcodes;
    }

    @Override
    public Set<Effect> effects(AbstractInsnNode insn,
            Frame<TrackedValue> frame, Budget budget) {
        // Nullary constants leave the frame untouched and record nothing.
        return Collections.emptySet();
    }
}
