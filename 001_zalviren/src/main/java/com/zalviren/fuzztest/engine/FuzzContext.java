/*
 * Declares everything a fuzzing run needs from its context, with no state or behaviour of its own.
 * It offers two kinds of member. The first are getters for shared services: the candidate, member,
 * value and scoped providers, type and class-loader lookups, the value store, the Spring proxy,
 * timeouts, the time profiler, the cost model and the seed ResultFactory. The second are decision
 * hooks, which judge a Step or an ExecutionResult2, score results, size budgets and decide whether
 * to go on. Every answer comes from the implementing class.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generation.ValueStore;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.generators.ScopedProvider;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.type.context.TypeContext;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collection;
import java.util.List;

public interface FuzzContext {
    Collection<Action> findCases(ExecutionResult2 result);

    CandidateProvider getCandidateProvider();

    MemberProvider getMemberProvider();

    ValueProvider getValueProvider();

    ScopedProvider getScopedProvider();

    ExpressionPredicate getExpressionPredicate();

    StackTraceFilter getStackTraceFilter();

    ClassInfoIndex getClassInfoIndex();

    TypeContext getTypeResolver();

    ClassLoaderProvider getClassLoaderProvider();

    ValueStore getValueStore();

    SpringProxy getSpringProxy();

    Timeouts getTimeouts();

    boolean isEnabled();

    /**
     * isAcceptable and canReplay both pair a Step with an ExecutionResult2, but canReplay judges
     * it against a reference result.
     */
    boolean isAcceptable(Step step, ExecutionResult2 executionResult);

    boolean canReplay(Step step, ExecutionResult2 referenceResult);

    /**
     * All inputs to this stop-or-go decision are passed in explicitly: the branch number, a count
     * of rounds without score, and the score and branch histories.
     */
    boolean shouldContinue(int branchNumber, int noScoreCount, List<Long> scoringHistory, List<Integer> branchesInfo);

    TimeProfiler getTimeProfiler();

    /** The cost of a step, as ExpandAction ranks the calls it appends. */
    CostModel getCostModel();

    InvocationHelper createInvocationHelper(Tir tir);

    int computeBudget(int startValue, int stepCount);

    int scoreStep(ExecutionResult2 executionResult);

    boolean canFuzz(Tir downcast);

    void verifyTir(Tir tir);

    ResultFactory getSeedGenerator();
}
