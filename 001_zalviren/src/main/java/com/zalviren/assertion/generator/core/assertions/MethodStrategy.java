/*
 * Explores a value by calling its observer methods. generateTests stops once the task depth
 * exceeds maxDepth. Otherwise createCalls takes the observers from AssertionUtils, keeps only
 * those with the fewest parameters, and caps them at maxCandidates. createCall binds arguments
 * with ParameterBinder, runs the method on the real object through invokeGuarded, and turns each
 * successful call into a child task that targets the return value. Argument and call steps are
 * recorded in one shared builder, whose block is returned with the child tasks; mock instances
 * produce no calls.
 */
package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerationException;
import com.zalviren.assertion.generator.core.AssertionGenerator2;
import com.zalviren.assertion.generator.core.AssertionGenerator2.InvocationResult;
import com.zalviren.assertion.generator.core.AssertionUtils;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.cover.sandbox.mock.MockDetector;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.BlockResult;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.stream.Collectors;

/**
 * An {@link AssertionStrategy} that generates assertions by calling observer methods and asserting
 * with their output.
 */
public class MethodStrategy implements AssertionStrategy {

    private final AssertionContext context;
    private final MemberProvider memberProvider;

    /**
     * maxCandidates caps how many observers are tried per task; tasks deeper than maxDepth are
     * rejected, so with 1 a task at depth 2 goes no further.
     */
    private long maxCandidates = 5;
    private long maxDepth = 1;

    public MethodStrategy(AssertionContext context, MemberProvider memberProvider) {
        this.context = context;
        this.memberProvider = memberProvider;
    }

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {
        if (task.getDepth() > maxDepth) { return GenerationDecision.reject(); }

        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);

        List<GenerationTask> explorations = createCalls(classLoaderProvider, task,
            context, builder);
        return GenerationDecision.acceptWithExplorations(builder.buildBlock(), explorations);
    }

    private List<GenerationTask> createCalls(ClassLoaderProvider classLoaderProvider,
        GenerationTask task, AssertionContext context, TestTirBuilder builder) {

        assert task.getObject() != null : "task must have a non-null value";

        // We skip the cycle if it is a mock object
        // We don't need to generate assertions for mock objects
        if (MockDetector.isMockInstance(classLoaderProvider.getClassLoader(), task.getObject())) {
            return Collections.emptyList();
        }

        // only call observers with least number of parameters
        SortedMap<NameAndDescriptor, Method> observers = AssertionUtils.collectObservers(
            task.getType(),
            context.getUserCodeInformation(), context.getLabel());
        // When there are no observers, this defaults to 0 and the filter below then yields an
        // empty list.
        int leastNumParams = observers.values().stream()
            .map(Method::getParameterCount)
            .min(Integer::compareTo)
            .orElse(0);

        // The cap applies before createCall runs, so a failed call among the first five is not
        // replaced by a later observer. For example, with observers taking 0, 0 and 1 parameters,
        // only the two with no parameters are tried, in the map's key order.
        List<GenerationTask> explorations = observers.entrySet().stream()
            .filter(e -> e.getValue().getParameterCount() == leastNumParams)
            .limit(this.maxCandidates)
            .map(e -> createCall(task, context, builder, e.getValue()))
            .flatMap(AccessibleClassFilter::streamOf)
            .collect(Collectors.toList());

        return explorations;
    }

    private Optional<GenerationTask> createCall(GenerationTask task, AssertionContext context,
        TestTirBuilder builder, Method method) {

        // Methods for which context.tirCallsMethod is true yield no task.
        if (context.tirCallsMethod(method)) { return Optional.empty(); }

        // Uses the defining type of the first recorded step's method, so context.getSteps() must
        // not be empty here.
        ClassTypeTerm executor = context.getSteps().get(0).getMethod().getDefiningType();
        // The binder builds an instance call on the task variable; an empty binding means no
        // arguments could be supplied, and the method is skipped.
        Optional<BlockResult> call = ParameterBinder
            .bind(
                memberProvider,
                context.getExecutor(),
                ArgumentFlags.fromTypeToken(Environment.create(task.getType().toRuntimeType(), method, new Bound[0])),
                ObjectRequest.builder(1, executor).setRequired(true).build())
            .map(b -> b.applyTo(task.getVariable()));
        if (!call.isPresent()) { return Optional.empty(); }
        assert call.get().getResult() instanceof ActStep : "creating instance method call should result "
            +
            "in an invoke step";

        // it must be a call because it is instance. push to the current trace
        ActStep invocation = (ActStep) call.get().getResult();
        // After this loop every argument is an ImmediateExpression, which the cast in the
        // value-collecting loop relies on.
        for (Step arg : invocation.getArguments()) {
            if (arg instanceof ImmediateExpression) {
                // push the steps for each argument of the call towards the return value
                builder.recordStep(arg);
            } else {
                // replace all other steps with symbols
                ImmediateExpression symbol = builder.immediate(arg.getType());
                // The symbol carries only the argument's type, so its value comes from
                // builder.immediate.
                invocation.getArguments().set(invocation.getArguments().indexOf(arg), symbol);
            }
        }
        // collect the argument values
        Object[] args = new Object[invocation.getArguments().size()];
        for (int i = 0; i < invocation.getArguments().size(); ++i) {
            args[i] = ((ImmediateExpression) invocation.getArguments().get(i)).getValue();
        }
        InvocationResult result;
        try {
            // If the call fails, no task is returned and the invocation is not recorded, although
            // the argument steps recorded above stay in the builder.
            result = AssertionGenerator2.invokeGuarded(task, method, context, args);
        } catch (AssertionGenerationException e) {
            return Optional.empty();
        }
        // push the current call to the current trace, now that it ran
        builder.recordStep(invocation);
        // The child task targets the return value under the invocation's type and carries the
        // reads the call made. enterObserver and incrementDepthAndObserverCalls are applied so
        // that the depth check in generateTests limits further exploration.
        GenerationTask task1 = task.copy()
            .withTarget(result.value, invocation.getType(), invocation)
            .withAccesses(result.recordedReads)
            .enterObserver().incrementDepthAndObserverCalls();
        return Optional.of(task1);
    }
}
