/*
 * Leaves return-value and exception decisions to ClassExclusions but refuses every argument and
 * the instance, so generateAssertions produces at most an exception or return-value entry plus the
 * mock verifications.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.assertion.generator.policy.ClassExclusions;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.symbolic.opcodes.EffectHandler;
import com.zalviren.tir.expression.step.Step;

/**
 * An assertion policy that asserts neither the arguments nor the instance of a call.
 *
 */
@DoesNotCallUserCode
public final class NoOpAssertionPolicy extends ClassExclusions {
	@DoesNotCallUserCode
	public NoOpAssertionPolicy(EffectHandler effectHandler) {
		super(effectHandler);
	}

	@Override
	@DoesNotCallUserCode
	public final boolean shouldAssertArgument(Step step)
	{
	   // Returning false here means the argument loop in generateAssertions adds no entries.
	   return false;
	}

	@Override
	@DoesNotCallUserCode
	public final boolean shouldAssertInstance()
	{
	   return false;
	}

}
