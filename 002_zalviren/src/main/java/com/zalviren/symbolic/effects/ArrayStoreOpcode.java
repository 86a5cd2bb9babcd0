/*
 * Models array stores as effects. The ternary default pops array reference, index and value from
 * the frame, and ASTORE records one ArrayStoreEffect for every combination of their provenances;
 * no value is produced for the stack.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.analysis.symbolic.provenance.effect.ArrayStoreEffect;
import com.zalviren.analysis.symbolic.provenance.effect.Effect;
import com.zalviren.analysis.symbolic.provenance.origins.Provenance;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

public enum ArrayStoreOpcode implements OpcodeHandler, EffectRule.TernaryEffectRule {

	/**
	 * {@code iastore, lastore, fastore, dastore, aastore, bastore, castore,
	 * sastore}
	 */
	ASTORE(79, 80, 81, 82, 83, 84, 85, 86) {
		@Override
		public Set<Effect> effects(AbstractInsnNode insn, TrackedValue arrayref, TrackedValue index, TrackedValue value,
				Budget budget) {
			// The three nested loops build the cross product: 2 array, 3 index and 1 value
			// provenances give 6 effects and call consumeOne 6 times, once per combination.
			Set<Effect> effects = new LinkedHashSet<>();
			for (Provenance ar : arrayref.provenances) {
				for (Provenance idx : index.provenances) {
					for (Provenance val : value.provenances) {
						budget.consumeOne();
						effects.add(new ArrayStoreEffect(ar, idx, val));
					}
				}
			}
			return effects;
		}
	},

	;

	public final int[] opcodes;

	ArrayStoreOpcode(int... opcodes) {
		this.opcodes = opcodes;
	}

	@Override
	public int[] getOpcodes() {
		return opcodes;
	}

	public TrackedValue provenances(AbstractInsnNode insn, TrackedValue arrayref, TrackedValue index, TrackedValue value,
			Budget budget) {
		return null;
	}
}
