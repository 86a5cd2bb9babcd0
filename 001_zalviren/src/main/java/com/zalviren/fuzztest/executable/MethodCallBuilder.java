/*
 * Supplies candidate values, and candidate functions that take a receiver, that call a requested
 * executable (a static method, constructor or instance method) with arguments generated by a
 * solver. For each request, the candidate finder maps the executable's signature and a fresh
 * budget to optional argument constraints. Those constraints then generate input trees, of which
 * at most 50 are used. Each input list is turned into steps by a ValueBuilder visitor in
 * buildArguments, and buildCall emits the call into a TestTirBuilder created for that input.
 * Running out of budget at any point yields an empty list instead of an error.
 */
package com.zalviren.fuzztest.executable;

import com.zalviren.engine.TypeInfo;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.analysis.constraints.reflect.ArgumentConstraints;
import com.zalviren.analysis.constraints.reflect.MethodConstraintSolver;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.commons.system.BudgetExhaustedException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class MethodCallBuilder implements CandidateProvider {
	private static final Logger logger = LogSupport.getLogger(MethodCallBuilder.class);

	/**
	 * Rank level attached to every RankedValue and RankedFunction this provider returns.
	 */
	private final int nestingLevel;

	private final ClassLoaderProvider exprFactory;

	private final MemberProvider resolver;

	private final ClassInfoIndex methodIndex;

	/**
	 * Maps a method signature and budget to argument constraints; an empty Optional makes both
	 * find methods return an empty list.
	 */
	private final BiFunction<MethodSignature, Budget, Optional<ArgumentConstraints>> candidateFinder;

	public MethodCallBuilder(
		ClassLoaderProvider exprFactory, MemberProvider resolver,
		ClassInfoIndex methodIndex, int level) {
		// The default finder asks methodIndex.findMethod, handing it the adder lookup built by
		// methodCandidates.
		this(exprFactory, resolver,
			(hostSig, budget) ->
				methodIndex.findMethod(
					hostSig, budget, methodCandidates(methodIndex)), methodIndex, level);
	}

	/**
	 * For a signature, queries the index for assignable classes using the signature's class name
	 * and its package name, then looks up each class's adders by the signature's name and
	 * descriptor. It returns a FieldReference to the first class that has an entry, or empty when
	 * none do; with several matches, the Set's iteration order decides which wins.
	 */
	static Function<MethodSignature, Optional<FieldReference>> methodCandidates(ClassInfoIndex index) {
		return sig -> {
			Set<TypeInfo> candidates = index.findAssignable(sig.className,
				ClassNames.getPackageName(sig.className));
			return candidates.stream().map(classInfo -> {
				String st = index.addersOf(classInfo.name).get(sig.toNameAndDescriptor());
				// Classes with no adder for this name and descriptor become null and are dropped
				// by the nonNull filter.
				if (st == null) return null;
				return new FieldReference(classInfo.name, st);
			}).filter(Objects::nonNull).collect(Collectors.toList()).stream().findFirst();
		};
	}

	private MethodCallBuilder(
		ClassLoaderProvider exprFactory, MemberProvider resolver,
		BiFunction<MethodSignature, Budget, Optional<ArgumentConstraints>>
			candidateFinder, ClassInfoIndex methodIndex, int level) {
		this.exprFactory = exprFactory;
		this.resolver = resolver;
		this.candidateFinder = candidateFinder;
		this.nestingLevel = level;
		this.methodIndex = methodIndex;
	}

	@Override
	public final List<RankedValue>
	findValues(ArgumentFlags request, ObjectRequest memRequest) {
		try {
			// Each call gets its own budget, shared by the finder and by input generation;
			// exhaustion in either throws BudgetExhaustedException, which the catch below turns
			// into an empty list.
			Budget budget = new Budget(300_000);
			Optional<ArgumentConstraints> constraintsSolver = candidateFinder.apply(MethodSignature.fromExecutable(request.getExecutable()), budget);
			if (! constraintsSolver.isPresent()) {
				return Collections.emptyList();
			}
			else {
				constraintsSolver.get();
			}

			// The input stream is lazy, so generation keeps spending the budget during collect,
			// still inside the try. limit(50) caps the candidates, and inputs whose arguments
			// can't be built map to null and are filtered out.
			return constraintsSolver.get().generateInputs(budget, exprFactory.getClassLoader())
				.limit(50).map(inputs -> {
					// A fresh builder per input keeps each candidate's steps separate from the
					// others.
					TestTirBuilder tirBuilder =
						TestTirBuilder.create(exprFactory);

					com.zalviren.cover.commons.adt.Pair<Step, List<Step>> pair =
						buildArguments(
							request, inputs, memRequest, tirBuilder);
					if (pair == null) {
						return null;
					}

					assert (request.isStatic() && pair.getFirst() == null)
						|| (! request.isStatic() && pair.getFirst() != null) :
						"Only non-static methods and constructors should have a this argument";

					List<Step> args = pair.getSecond();
					// buildCall chooses the static, constructor or instance form of the call from
					// the request.
					Step step = buildCall(pair.getFirst(), request, args, tirBuilder);
					BlockResult built = tirBuilder.buildBlockResult(step);

					return new RankedValue(built, nestingLevel, this);
				}).filter(Objects::nonNull).collect(Collectors.toList());
		} catch (BudgetExhaustedException ignore) {
			return Collections.emptyList();
		}
	}

	@Override
	public final List<RankedFunction> findFunctions(
		ArgumentFlags request,
		ObjectRequest memRequest) {
		try {
			// Same per-call budget as findValues; exhaustion during the lazy stream is caught
			// below as well.
			Budget budget = new Budget(300_000);
			Optional<ArgumentConstraints> result =
				candidateFinder.apply(MethodSignature.fromExecutable(request.getExecutable()), budget);

			// When the finder gives no constraints, orElse yields an empty list.
			return result.map(
				constraints -> constraints.generateInputs(budget, exprFactory.getClassLoader())
					.limit(50).map(
					inputs -> {
						assert ! request.isStatic() :
							new StringBuilder().append("buildInstanceCall cannot be called on a static method: ").append(request).toString();
						assert ! request.isConstructor() || ! TypeTerms.isAbstractClass(request.getDeclaringType()) :
							new StringBuilder().append("buildInstanceCall cannot be called on an abstract constructor: ").append(request).toString();

						TestTirBuilder tirBuilder =
							TestTirBuilder.create(exprFactory);

						com.zalviren.cover.commons.adt.Pair<Step, List<Step>> pair =
							buildArguments(
								request, inputs, memRequest, tirBuilder);
						if (pair == null) {
							return null;
						}

						assert pair.getFirst() != null :
							"Expecting a non-null this argument";

						List<Step> args = pair.getSecond();
						// The receiver stays open: applying the function builds the call on the
						// given step, reusing the argument steps already emitted into this
						// candidate's tirBuilder.
						return new RankedFunction(given -> tirBuilder.buildBlockResult(buildCall(given, request, args, tirBuilder)), nestingLevel, this, false);
					})
					.filter(Objects::nonNull)
					.collect(Collectors.toList()))
				.orElse(Collections.emptyList());
		} catch (BudgetExhaustedException ignore) {
			return Collections.emptyList();
		}
	}

	/**
	 * Expected types are the declaring type first (only for non-static requests), then the
	 * parameter types in order, and inputs are matched to them one by one. For an instance method
	 * m(int, String) of Bar, the types are [Bar, int, String]: the first built value becomes the
	 * receiver and the other two the arguments. Returns null as soon as any value can't be built;
	 * more inputs than types makes term.next() throw NoSuchElementException.
	 */
	private com.zalviren.cover.commons.adt.Pair<Step, List<Step>> buildArguments(
		ArgumentFlags request, List<Node2> inputs,
		ObjectRequest memRequest, TestTirBuilder tirBuilder) {
		List<TypeDescriptor> fullUVTypes = new ArrayList<>();
		if (! request.isStatic()) {
			fullUVTypes.add(request.getDeclaringType());
		}
		Arrays.stream(request.getParameterTypes()).map(TypeTerms::asDescriptor).forEach(fullUVTypes::add);

        // The visitor takes the request's origin as its target type and the remaining depth as its
        // limit.
        final ValueBuilder bld =
			new ValueBuilder(
				tirBuilder, resolver, memRequest.getOrigin(),
				memRequest.getRemaining(), methodIndex);

        Step instance = null;
        List<Step> args = new ArrayList<>();
        Iterator<TypeDescriptor> term = fullUVTypes.iterator();
        for (Node2 value : inputs) {
            // build the value for the next receiver or parameter type
            Step built = value.accept(bld, term.next());
            if (built == null) {
                return null;
            }

            // Built values are never null here, so for non-static requests only the first becomes
            // the receiver.
            if (instance == null && ! request.isStatic()) {
                instance = built;
            } else {
                args.add(built);
                if (! ((built instanceof MockInstanceTerm) ||
					(built instanceof ImmediateExpression))) {
                    // arguments that are neither mocks nor immediates are marked as used
                    built.markUsed();
                }
            }
        }

        // For static requests the first element is null.
        return com.zalviren.cover.commons.adt.Pair.of(instance, args);
	}

	/**
	 * Generate a static call, constructor call or instance call of the given
	 * executable.
	 *
	 * @param instance   object to invoke the method on
	 * @param request    executable to call
	 * @param args       list of arguments for the call
	 * @param tirBuilder builder creating the call
	 * @return step representing the call
	 */
	private static Step
	buildCall(
		Step instance, ArgumentFlags request, List<Step> args, TestTirBuilder tirBuilder) {
		if (request.isStatic()) {
			return
				tirBuilder.invokeStatic(request, args);
		} else if (request.isConstructor()) {
			return
				tirBuilder.construct(request, args);
		} else {
			return
				tirBuilder.invokeInstance(
					request, instance, args);
		}
	}

	/**
	 * Solve the constraints of a method, looking up candidate methods among
	 * the classes of the same package.
	 *
	 * @param solver          constraint solver to use
	 * @param indexer         index of known classes and their methods
	 * @param methodSignature signature of the method to solve
	 * @param budget          budget for the solver
	 * @return the solver result
	 */
	private static Optional findMethodCandidate(
		MethodConstraintSolver solver, ClassInfoIndex indexer,
		MethodSignature methodSignature, Budget budget) {
		// Applies the same adder lookup as methodCandidates, passed to solveMethod as its lookup
		// function.
		return solver.solveMethod(methodSignature, budget, classFieldSignature -> {
			Set<TypeInfo> candidates = indexer.findAssignable(classFieldSignature.className,
				ClassNames.getPackageName(classFieldSignature.className));
			return candidates.stream().map(classInfo -> {
				String st = indexer.addersOf(classInfo.name).get(classFieldSignature.toNameAndDescriptor());
				if (st == null) return null;
				return new FieldReference(classInfo.name, st);
			}).filter(Objects::nonNull).collect(Collectors.toList()).stream().findFirst();
		});
	}
}
