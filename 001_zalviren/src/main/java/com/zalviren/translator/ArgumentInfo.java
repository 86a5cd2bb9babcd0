/*
 * Immutable holder for one argument: its step, section, name, optional initializer type and three
 * flags. Every field is set once by the constructor and read through getters. The nullable
 * initializer is exposed as an Optional.
 */
package com.zalviren.translator;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Details of a single argument.
 */
public final class ArgumentInfo {
	private final Step expression;
	private final SectionPlanner.Section type;
	private final String name;
	/**
	 * This is the only field that may be null. The constructor stores every argument as given,
	 * without checks.
	 */
	@Nullable
	private final TypeDescriptor2 initializer;
	private final boolean flagged;
	private final boolean usedAfter;
	private final boolean varargs;
	
	public ArgumentInfo(
			Step expression,
			SectionPlanner.Section type,
			String name,
			@Nullable TypeDescriptor2 init,
			boolean flagged,
			boolean usedAfter,
			boolean varargs) {
		this.expression = expression;
		this.type = type;
		this.name = name;
		this.initializer = init;
		this.flagged = flagged;
		this.usedAfter = usedAfter;
		this.varargs = varargs;
	}
	
	public final Step getExpression() {
		return this.expression;
	}
	
	public final SectionPlanner.Section getType() {
		return this.type;
	}
	
	public final String getName() {
		return this.name;
	}
	
	/**
	 * Empty if no initializer was given.
	 */
	public final Optional<TypeDescriptor2> getInitializer() {
		// A null init passed to the constructor comes back as Optional.empty(), so callers never
		// see the null directly.
		return Optional.ofNullable(this.initializer);
	}
	
	public final boolean isFlagged() {
		return this.flagged;
	}
	
	public final boolean isUsedAfter() {
		return this.usedAfter;
	}
	
	public final boolean isVarargs() {
		return this.varargs;
	}
}
