package com.zalviren.fuzztest.generation3;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.integration.spring.SpringSolver;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.support.MockSetup;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds tests from ranked candidate values, adding the step blocks found by {@link SpringSolver} for composite
 * act steps.
 */
public final class InstanceScenarios implements TestInputSource {
    private final SpringSolver solver;
    private final ClassLoaderProvider config;
    private final int limit;
    private final CandidateProvider methodSource;

    public InstanceScenarios(int limit,
                             CandidateProvider methodSource,
                             ClassLoaderProvider config,
                             SpringSolver solver) {
        this.methodSource = methodSource;
        this.limit = limit;
        this.solver = solver;
        this.config = config;
    }

    /**
     * The ranked value's step must be an ActStep, or the cast throws ClassCastException. Mocks
     * from the step's snapshot are set up before the act.
     */
    final Tir buildTest(RankedValue value) {
        Step step = value.value.getStep();
        final ActStep castStep = (ActStep) step;

        TestTirBuilder tirBuilder = TestTirBuilder.create(this.config);
        MockSetup.apply(tirBuilder, castStep.getSnapshot());
        // act with the scenario
        tirBuilder.act(value.value);

        if (!castStep.isComposite()) {
            return tirBuilder.buildWithAct(castStep);
        } else {
            // Composite steps get the solver's step blocks attached to their outer step; the act
            // is still built from the composite step itself.
            step = castStep.getOuterStep();
            for (StepBlock container : solver.solve(step, config)) {
                tirBuilder.addStepBlock(
                    step,
                    container
                );
            }
            return tirBuilder.buildWithAct(castStep);
        }
    }

    @Override
    @CallsUserCodeUnprotected
    public final List<Tir> generateInputs(final ReplacementPair replacement,
                                          int depth) {
        final ArgumentFlags original = replacement.getOriginal();
        List<RankedValue> values;

        // At most limit candidates are fetched. If there are none, a BaseException naming the
        // class is thrown, so this never returns an empty list.
        if ((values = this.methodSource.findValuesAt(original, limit)).isEmpty()) {
            throw new BaseException(new ClassInstantiationMessage(
                ClassName.fromClass(original.getClassType().getJavaClass())));
        }

        return values.stream()
            .map(this::buildTest)
            .collect(Collectors.<Tir>toList());
    }
}
