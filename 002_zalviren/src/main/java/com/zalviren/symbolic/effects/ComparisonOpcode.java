/*
 * Turns single-operand conditional jumps into comparison effects. Each constant pairs the jump
 * opcodes it handles with itself as the comparison operator. effects compares every provenance of
 * the tested value with a fixed constant: null for ifnull and ifnonnull, zero for the rest.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.analysis.symbolic.provenance.effect.ComparisonEffect;
import com.zalviren.analysis.symbolic.provenance.effect.Effect;
import com.zalviren.analysis.symbolic.provenance.origins.ConstantProvenance;
import com.zalviren.assertion.generator.core.Comparison;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

public enum ComparisonOpcode implements InstructionHandler, Comparison.Operator {

	/**
	 * {@code ifeq, ifnull}
	 */
	EQ(153, 198),

	/**
	 * {@code ifne, ifnonnull}
	 */
	NE(154, 199),

	/**
	 * {@code iflt}
	 */
	LT(155),

	/**
	 * {@code ifle}
	 */
	LE(158),

	/**
	 * {@code ifgt}
	 */
	GT(157),

	/**
	 * {@code ifge}
	 */
	GE(156);

	public final int[] opcodes;

	ComparisonOpcode(int... opcodes) {
		this.opcodes = opcodes;
	}

	@Override
	public final int[] getOpcodes() {
		return opcodes;
	}

	@Override
	public final Set<Effect> effects(AbstractInsnNode insn, TrackedValue val, Budget budget) {
		// Boxed Integer so it can hold null; ifnonnull on a value with provenances p1 and p2 gives
		// two effects, each comparing with null under NE.
		Integer right;
		switch (insn.getOpcode()) {
		case Opcodes.IFNULL:
		case Opcodes.IFNONNULL:
			right = null;
			break;
		default:
			right = 0;
			break;
		}
		Set<Effect> effects = new LinkedHashSet<>();
		ConstantProvenance constant = new ConstantProvenance(right);
		val.provenances.forEach(prov -> effects
				.add(new ComparisonEffect(prov, constant, this)));
		return effects;
	}

	/**
	 * Returns null rather than a tracked value; no budget is charged here or in effects.
	 */
	@Override
	public final TrackedValue provenances(AbstractInsnNode insn, TrackedValue val, Budget budget) {
		return null;
	}
}
