/*
 * Adapts the list-based hooks of the equality generator to a single subject. The target signature
 * is wrapped in a one-method group, and prepare, generate and generateDefault each forward only
 * the first ArgumentFlags of their list to the single-flag abstract methods that subclasses
 * implement. Later entries are ignored, and an empty list makes get(0) throw
 * IndexOutOfBoundsException.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A base abstract class for generation engines where
 * only the first argument flags are considered.
 */
@CallsUserCodeProtected
public abstract class AbstractSubjectGenerator extends AbstractEqualityGenerator {

	@CallsUserCodeUnprotected
	AbstractSubjectGenerator(MethodSignature target, @Nullable Class<?> maybeDeclaringClass, FuzzSession session) {
		// maybeDeclaringClass may be null, as the annotation allows, and is passed on unchanged.
		super(new MethodGroup(target), maybeDeclaringClass, session);
	}

	@Override
	final Pair<FuzzContext, Attribute> prepare(List<ArgumentFlags> flags) {
		return prepareFor(flags.get(0));
	}

	abstract Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags target);

	@CallsUserCodeUnprotected
	abstract List<Tir> generateFor(ArgumentFlags target, FuzzContext context, Attribute attr);

	/**
	 * Generate for the first argument flags.
	 */
	@Override
	@CallsUserCodeUnprotected
	final List<Tir> generate(List<ArgumentFlags> flags,
							 FuzzContext context, Attribute attribute) {
		return generateFor(flags.get(0), context, attribute);
	}

	@CallsUserCodeUnprotected
	abstract List<Tir> generateDefault(ArgumentFlags target);

	@Override
	@CallsUserCodeUnprotected
	final List<Tir> generateDefault(List<ArgumentFlags> flags) {
		return generateDefault(flags.get(0));
	}

}
