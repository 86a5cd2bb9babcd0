/*
 * Declares six abstract methods over value graphs, object nodes and member references. It also
 * holds three nested interfaces for instruction handlers. These compute the tracked value an
 * instruction pushes, either from the instruction alone or from one or two popped operands plus a
 * budget.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.ObjectNode;
import com.zalviren.assertion.generator.core.ValueAssignment;
import com.zalviren.assertion.generator.core.ValueGraph;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.tir.model.members.MemberRef;
import com.zalviren.tir.values.ResolvedValue;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public interface ProvenanceRule {

    boolean canInvoke(Method p1, ObjectNode p2, ValueGraph p3);

    boolean matches(ResolvedValue p1, ValueGraph p2);

    int countArguments(ObjectNode p1);

    Map<MemberRef, ValueAssignment> assignValues(ValueGraph p1, Set<MemberRef> p2);

    void recordValue(MemberRef p1, ObjectNode p2, ValueGraph p3);

    void reset(AssertionContext p1);

    /**
     * Takes no operands and no budget; ConstantOpcode builds its values this way.
     */
    interface NullaryProvenanceRule {

        TrackedValue provenances(AbstractInsnNode insn);
    }

    /**
     * The single popped operand arrives as obj; the provenances methods in MiscOpcode share this
     * shape.
     */
    interface UnaryProvenanceRule {

        TrackedValue provenances(AbstractInsnNode insn, TrackedValue obj,
                Budget budget);
    }

    interface QuaternaryProvenanceRule {

        TrackedValue provenances(AbstractInsnNode insn, TrackedValue left, TrackedValue right,
                Budget budget);
    }
}
