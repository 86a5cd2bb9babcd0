/*
 * Generates tests for a single method with no Spring setup. prepareFor builds a fuzz engine for
 * the subject's package and class, and generateFor runs a refinement loop fed by recorded-run
 * inputs, random inputs, or both. generateDefault emits one test that creates a receiver and calls
 * the target on it. Assertions come from the default adder for the representative method's
 * package.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.engine.MethodTimer;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.executable.MethodCallBuilder;
import com.zalviren.fuzztest.repository.RepositoryTestGenerator;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.List;

/**
 * A fuzzing engine generating tests for a single method subject.
 *
 */
@CallsUserCodeProtected
public class SimpleMethodGenerator extends AbstractSubjectGenerator {

	static {
		// Requests the class logger once at class load; the returned logger is not stored.
		LogSupport.getLogger(SimpleMethodGenerator.class);
	}

	@CallsUserCodeUnprotected
	public SimpleMethodGenerator(MethodSignature target, Class<?> maybeSubjectType, FuzzSession session) {
		super(target, maybeSubjectType, session);
	}

	@Override
	protected final AssertionAdder createAssertionAdder() {
		return DefaultAssertionAdder.create(session, methodGroup.getRepresentativeMethod().getPackage());
	}

	@Override
	final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags target) {
		Class<?> subjectType = target.getDefiningType().getRawClass();
		// Coverage tracking is on only when mocking is enabled and field names are not matched;
		// aggressive mode is on for every engine built here.
		FuzzTestEngine engine = newEngine(ClassNames.getPackageName(subjectType), subjectType)
				.setRecordingFilterSupplier(coverageFilters())
				.setTrackCoverage(!matchFieldNames && settings.isMockingEnabled())
				.setTimeouts(settings.getPerMethodTimeouts())
				.enableAggressiveMode(true)
				.build();
		// No attribute is needed for plain methods, so an EmptyAttribute is paired with the
		// engine.
		return Pair.of(engine, new EmptyAttribute());
	}

	@Override
	@CallsUserCodeUnprotected
	final List<Tir> generateFor(ArgumentFlags target, FuzzContext context, Attribute attribute) {
		RefinementLoop loop = new RefinementLoop(settings, context, target, getDiagnosticSink());
		TestInputSource inputSource = null;
		// The repository source exists only when the session has recorded runs; otherwise null is
		// passed to generateTests.
		if (this.traceRecorder != null) {
			inputSource = RepositoryTestGenerator.create(this.traceRecorder,
					settings.getPerMethodTimeouts().getSoftTimeout(), settings.getMockPrefixes(),
					classInfoIndex);
		}
		InterfaceMethodResolver randomFallback = null;
		// Random inputs are built when there are no recorded runs or fuzzing iterations are
		// positive. With recorded runs and zero iterations, only repository inputs are used.
		if (this.traceRecorder == null || settings.getFuzzingIterations() > 0) {
			// strictMode picks ConstructorInputSource, which uses a MethodCallBuilder over the
			// context's member provider; otherwise ValueInputSource.create draws values from the
			// context.
			TestInputSource inputsFor = strictMode ?
					new ConstructorInputSource(typeFactory, context.getStackTraceFilter(), 5, context.getCandidateProvider(),
							new MethodCallBuilder(typeFactory, context.getMemberProvider(), classInfoIndex, 0))
					: ValueInputSource.create(context);
			// Whichever source was picked is wrapped in an InterfaceMethodResolver.
			randomFallback = new InterfaceMethodResolver(inputsFor, typeFactory, context.getMemberProvider(), 5);
		}
		// At least one source is non-null: a trace recorder yields inputSource, and its absence
		// yields randomFallback. The pair uses overrideType(), and all configured fuzzing
		// iterations are passed.
		return TestGenerationUtils.generateTests(ReplacementPair.of(target, overrideType()),
				loop, settings.getFuzzingIterations(), inputSource, randomFallback,
				MethodTimer.getOrCreate("TestGenerationUtils.generateTests(..)"));
	}

	@Override
	final List<Tir> generateDefault(ArgumentFlags target) {
		// Fallback when generation yields nothing usable: a receiver is created from the flags and
		// the target is called on it.
		TestCaseBuilder testBuilder = new TestCaseBuilder(typeFactory);
		Step receiver = testBuilder.createReceiver(target);
		testBuilder.createStatement(target, receiver);
		return Collections.singletonList(testBuilder.build());
	}

	@Override
	public final String getKind() {
		return "SiM";
	}

}
