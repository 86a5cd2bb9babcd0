package com.zalviren.fuzztest.generation3;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.SpringFrameworkAttribute;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds tests from ranked candidate values, adding the injection blocks of the
 * {@link SpringFrameworkAttribute} for act steps on a receiver.
 */
public final class InstanceScenarios implements TestInputSource {
    private final SpringFrameworkAttribute solver;
    private final ClassLoaderProvider config;
    private final int limit;
    private final CandidateProvider methodSource;

    public InstanceScenarios(int limit,
                             CandidateProvider methodSource,
                             ClassLoaderProvider config,
                             SpringFrameworkAttribute solver) {
        this.methodSource = methodSource;
        this.limit = limit;
        this.solver = solver;
        this.config = config;
    }

    /**
     * The ranked value's step must be an ActStep, or the cast throws ClassCastException. The test
     * base of the act's method is set up before the act.
     */
    final Tir buildTest(RankedValue value) {
        Step step = value.value.getResult();
        final ActStep castStep = (ActStep) step;

        TestTirBuilder tirBuilder = TestTirBuilder.create(this.config);
        LifecycleHarness.applyTestBase(tirBuilder, castStep.getMethod());
        // act with the scenario
        tirBuilder.addHelper(value.value);

        if (castStep.getReceiver() == null) {
            return tirBuilder.act(castStep);
        } else {
            // An act on a receiver gets the attribute's injection blocks (one per mocked bean)
            // after the receiver; the act is still built from the act step itself.
            step = castStep.getReceiver();
            for (StepBlock container : solver.toStepBlocks(step, config)) {
                tirBuilder.addAfter(
                    step,
                    container
                );
            }
            return tirBuilder.act(castStep);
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
                ClassName.fromClass(original.getDefiningType().getRawClass())));
        }

        return values.stream()
            .map(this::buildTest)
            .collect(Collectors.<Tir>toList());
    }
}
