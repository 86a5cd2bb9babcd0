/*
 * Generates functional tests for a Spring subject from its bean registry. prepareFor registers the
 * beans of the subject, or of its override type. It uses a Mockito attribute when any bean matches
 * the expression predicate and a SpringFrameworkAttribute otherwise, then builds an engine that
 * filters on that attribute. generateFor chooses the input source from the attribute's type,
 * generates inputs under a timer and refines them over the full fuzzing iteration count. Finally,
 * it clears any recorded mock invocations.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.spring.SpringFrameworkAttribute;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.engine.MethodTimer;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.generation3.InstanceScenarios;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import java.util.List;
import java.util.function.Predicate;

@CallsUserCodeProtected
public final class SpringFunctionalScenario extends AbstractSpringGenerator {

    @CallsUserCodeUnprotected
    public SpringFunctionalScenario(
            MethodSignature representativeMethod,
            Class<?> originalTestClass,
            FuzzSession configuration,
            SpringFactories springFactories) {
        // The factories go to the superclass, and prepareFor reads them back through the inherited
        // springFactories field.
        super(representativeMethod, originalTestClass, configuration, springFactories);
    }

    @CallsUserCodeUnprotected
    @Override
    final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags testCase) {
        final ExpressionPredicate predicate = predicateFor();
        // The engine's package is always the declaring type's, even when an override type is set.
        String packageName = ClassNames.getPackageName(testCase.getDeclaringType().getRawClass());

        ClassTypeTerm classTypeTerm = (overrideType() != null) ? overrideType() : testCase.getDeclaringType();
        final BeanSetupRegistry registry = BeanSetupRegistry.create(
                typeFactory.forName(classTypeTerm.getName()),
                springFactories);

        // Use mocks or concrete
        final Predicate<TypeDescriptor2> mockitoMatcher = matcher -> predicate.test(matcher, !settings.isSpringIntegrationTests());
        boolean hasMockableFields = false;

            // Stops at the first matching bean. With no matching bean, including an empty
            // registry, the concrete Spring attribute is used.
            for (SpringBeanSpec bean : registry.asMap()) {
                if (mockitoMatcher.test(bean.type)) {
                    hasMockableFields = true;
                    break;
                }
            }

            Attribute mocks = (hasMockableFields ?
                    MockitoAttribute.split(registry,
                    classTypeTerm,
                    mockitoMatcher) :
                        SpringFrameworkAttribute.create(registry, mockitoMatcher));
            // Bean mocker
            Predicate<ClassTypeTerm> mocker = t -> mocks.accepts(t);

            FuzzTestEngine strategy =
                    newEngine(
                            packageName,
                            testCase.getDeclaringType().getRawClass())
                            .setMockingDecider(predicate)
                            .setTimeouts(settings.getPerMethodTimeouts())
                            .setAgentConfig(session.getSpringProxy())
                            .setFilter(mocker)
                            .build();

            return Pair.of(strategy, mocks);
    }

    @CallsUserCodeUnprotected
    @Override
    final List<Tir> generateFor(ArgumentFlags testCase, FuzzContext strategy, Attribute attribute) {

        TestInputSource objectGenerator;
        // The input source follows the attribute type built in prepareFor. Anything that is not a
        // MockitoAttribute must be a SpringFrameworkAttribute, or the cast fails.
        if (attribute instanceof MockitoAttribute) {
            // The Mockito path generates values through the engine, with the attribute attached
            // after creation.
            ValueInputSource valueInputSource = ValueInputSource.create(strategy);
            objectGenerator = valueInputSource;
            valueInputSource.setAttribute(attribute);
        } else {
            objectGenerator =
                    new InstanceScenarios(
                            5,
                            strategy.getCandidateProvider(),
                            strategy.getClassLoaderProvider(),
                            (SpringFrameworkAttribute) attribute);
        }

        final RefinementLoop loop = new RefinementLoop(settings, strategy, testCase, getDiagnosticSink());
        final List<Tir> mvcFunctionalTests;
        try (SegmentScope ignored = new SegmentScope(MethodTimer.getOrCreate(getKind()))) {
            // The declaring type is used for both sides of the pair, so no override type applies
            // here.
            mvcFunctionalTests = objectGenerator.generateInputs(ReplacementPair
                    .of(testCase, testCase.getDeclaringType()), Integer.MAX_VALUE);
        }
        List<Tir> allTests =
                loop.refine(
                        mvcFunctionalTests,
                        settings.getFuzzingIterations(),
                        false);
        // Runs only when the class loader provider has a Mockito proxy. It empties that recorder's
        // invocation list after refinement, so later reads start from no recorded invocations.
        strategy.getClassLoaderProvider().getMockitoProxy()
                .ifPresent(mockito -> mockito.getMockInvocationRecorder().getMockMethodInvocations().clear());
        return allTests;
    }

    @Override
    public final String getKind() {
        // A fixed kind string, also used as the timer key in generateFor.
        return "SFrNX";
    }
}
