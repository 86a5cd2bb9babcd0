/*
 * Generates Spring web tests for one subject, in either a Spring Boot mode or a plain MVC mode,
 * fixed by the constructor. prepareFor chooses the bean-mocking attribute for the subject and
 * builds a FuzzTestEngine whose filter is that attribute's accepts check. It returns both as a
 * pair, which generateFor expects back unchanged. generateFor runs the shared MVC generator under
 * a timer, then refines the result with a third of the configured fuzzing iterations.
 * generateDefault takes the Boot-style attribute path and marks every produced test as a skeleton.
 * The proxy, factories and generator are set once at construction and shared by all calls.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.spring.SpringFrameworkAttribute;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.engine.MethodTimer;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringAttributeFactory;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.mockmvc.MockMvcAssertions;
import com.zalviren.fuzztest.mockmvc.MockMvcTestGenerator;
import com.zalviren.fuzztest.mockmvc2.MvcTestGenerator;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Implementation of the Spring Context test scenario.
 */
@CallsUserCodeProtected
public class SpringContextScenario extends AbstractSubjectGenerator {
    /**
     * Taken from the session. It supplies the registry factories in predicateForAttribute, the
     * engine's agent config and the context factory.
     */
    private SpringProxy springProxy;
    /**
     * Built once from the session's Spring proxy and user class loader. Every generateWith call
     * reuses it, and it is also handed to each MockMvcTestGenerator.
     */
    private MvcTestGenerator generator;
    /**
     * Read only on the MVC path, where it is passed inverted as the second argument of the
     * expression predicate: strict matching passes false.
     */
    private final boolean strictMatching;
    private final SpringFactories springFactories;
    /**
     * Selects the attribute path in prepareFor and the suffix of getKind.
     */
    private final boolean useSpringBoot;

    @CallsUserCodeUnprotected
    public SpringContextScenario(
            MethodSignature representativeMethod,
            Class<?> originalTestClass,
            FuzzSession configuration,
            boolean strictMatching,
            boolean useSpringBoot) {
        super(representativeMethod, originalTestClass, configuration);
        this.strictMatching = strictMatching;
        // Created before the proxy field is assigned, so it reads the proxy straight from the
        // session.
        this.generator = MvcTestGenerator.create(configuration.getSpringProxy(), configuration.getUserClassLoader());

        new ClassLoaderProvider(configuration.getUserClassLoader());
        this.springProxy = configuration.getSpringProxy();
        this.springFactories = configuration.getSpringProxy().getSpringFactories();
        this.useSpringBoot = useSpringBoot;
    }

    @Override
    protected final AssertionAdder createAssertionAdder() {
        // Assertions for generated tests come from MockMvcAssertions bound to this scenario's
        // session.
        return MockMvcAssertions.create(session);
    }

    @Override
    @DoesNotCallUserCode
    public boolean isPartial() {
        // Always true for this scenario, whatever the subject.
        return true;
    }

    @Override
    public final String getKind() {
        // Gives "SCo[SB]" when useSpringBoot is set and "SCo[MVC]" otherwise. generateFor also
        // uses this string as its timer key.
        return "SCo" + (useSpringBoot ? "[SB]" : "[MVC]");
    }

    @Override
    final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags testCase) {
        final ExpressionPredicate predicate = predicateFor();
         // With Spring integration tests enabled, beans are matched by an include/exclude rule
         // with an empty include set and the configured mock prefixes. Otherwise the match is
         // derived from the expression predicate.
         Predicate<ClassTypeTerm> mocker = (settings.isSpringIntegrationTests())
                ? BeanSetupRegistry.includeExcludeMatcher(
                    Collections.emptySet(), settings.getMockPrefixes())
                : BeanSetupRegistry.matcherFor(predicate);

        Attribute attribute;
        // The Boot path builds SpringMockBeanAttribute directly from the mocker. The MVC path picks
        // Mockito or plain Spring attributes depending on the registry's beans.
        if (useSpringBoot) {
            attribute = predicateForAttribute(testCase, mocker);
        } else {
            // Unlike the Boot path, this ignores the integration-test flag and inverts
            // strictMatching instead.
            final Predicate<TypeDescriptor2> mockitoMatcher = matcher -> predicate.test(matcher, !strictMatching);
            boolean hasMockableFields = false;
            // An override type, when present, replaces the declaring type as the class whose beans
            // are registered.
            ClassTypeTerm classTypeTerm = (overrideType() != null) ? overrideType() : testCase.getDeclaringType();
            final BeanSetupRegistry registry = BeanSetupRegistry.create(
                    typeFactory.forName(classTypeTerm.getName()),
                    this.springFactories);

            settings.isSpringIntegrationTests();
            // Mockito is used as soon as any bean matches the predicate
            for (SpringBeanSpec bean : registry.asMap()) {
                // One matching bean is enough, so the loop stops at the first. An empty registry
                // leaves the flag false, which selects SpringFrameworkAttribute.
                if (mockitoMatcher.test(bean.type)) {
                    hasMockableFields = true;
                    break;
                }
            }
            Attribute mocks = (hasMockableFields
                    ? MockitoAttribute.split(registry,
                    classTypeTerm,
                    mockitoMatcher)
                    : SpringFrameworkAttribute.create(registry, mockitoMatcher));
            attribute = mocks;
        }
        // Both paths end here, so the engine's filter always reflects whichever attribute was
        // chosen.
        FuzzTestEngine engine = createEngine(testCase, predicate, attribute);
        return Pair.of(engine, attribute);
    }

    @Override
    @CallsUserCodeUnprotected
    final List<Tir> generateFor(ArgumentFlags testCase, FuzzContext context, Attribute attribute) {
        // Only checked when assertions are enabled. Without them, a foreign context fails at the
        // cast below instead.
        assert context instanceof FuzzTestEngine : "The strategy object must be created by the same scenario object";

        List<Tir> cases;
        // The timer segment closes through try-with-resources even if generation throws, so only
        // generation time is recorded under the kind key.
        try (SegmentScope ignored = new SegmentScope(MethodTimer.getOrCreate(getKind()))) {
            cases = generateWith(testCase, attribute, (FuzzTestEngine) context);
        }

        final RefinementLoop loop = new RefinementLoop(settings, context, testCase, getDiagnosticSink());
        // Integer division: 30 fuzzing iterations allow 10 refinement iterations, and any setting
        // below 3 allows none.
        final int maxNewIterations = settings.getFuzzingIterations() / 3;
        return loop.refine(cases, maxNewIterations, false);
    }

    @Override
    final List<Tir> generateDefault(ArgumentFlags testCase) {
        final ExpressionPredicate predicate = predicateFor();

        // The default path always uses the Boot-style attribute. Here the predicate's second
        // argument is the inverted integration-test flag, not strictMatching.
        final SpringMockBeanAttribute defaultAttributes =
                predicateForAttribute(testCase, t -> predicate.test(t, !settings.isSpringIntegrationTests()));
        List<Tir> defaultIrs = generateWith(
                testCase,
                defaultAttributes,
                createEngine(testCase, predicate, defaultAttributes)
        );
        // Default tests are always marked as skeleton.
        for (final Tir tir : defaultIrs) {
            // Marks every generated default test as a skeleton; an empty list is returned
            // unchanged.
            tir.setSkeleton(true);
        }
        return defaultIrs;
    }

    private SpringMockBeanAttribute predicateForAttribute(ArgumentFlags flags, Predicate<ClassTypeTerm> mocker) {
        // The override type, when set, takes precedence here too, as in the MVC branch of
        // prepareFor.
        ClassTypeTerm classTypeTerm = (overrideType() != null) ? overrideType() : flags.getDeclaringType();
        BeanSetupRegistry registry = BeanSetupRegistry.create(typeFactory.forName(classTypeTerm.getName()), springProxy.getSpringFactories());
        // Unmockable types (primitives, arrays, the application context) are never mocked whatever
        // the mocker says. The cast requires every term tested here to be a ClassTypeTerm.
        return SpringMockBeanAttribute.createMockBeanAttribute(
                registry,
                t -> { return !new ClassFilter().isUnmockable(((ClassTypeTerm) t).getRawClass()) && mocker.test((ClassTypeTerm) t); },
                settings.isSpringIntegrationTests(),
                new ClassFilter(),
                classTypeTerm,
                flags,
                settings.getActiveProfiles(),
                TestGenerationUtils.loadClasses(settings.springConfigurationClasses, session.getUserClassLoader()));
    }

    /**
     * Creates the FuzzTestEngine for a scenario.
     *
     * @param testCase      the subject being tested.
     * @param predicate     the expression predicate for that subject.
     * @param attribute Attribute for that subject.
     * @return a new {@link FuzzTestEngine} instance with the given parameters.
     */
    private FuzzTestEngine createEngine(
            ArgumentFlags testCase,
            ExpressionPredicate predicate,
            Attribute attribute) {

        // The engine's filter delegates to the attribute, so it accepts exactly the terms the
        // attribute accepts.
        Predicate<ClassTypeTerm> mocker = t -> attribute.accepts(t);

        // The package and class come from the declaring type even when an override type is set.
        Class<?> subjectClass = testCase.getDeclaringType().getRawClass();
        return newEngine(
                ClassNames.getPackageName(subjectClass),
                subjectClass
        )
                .setMockingDecider(predicate)
                .setTimeouts(new Timeouts(
                        settings.getPerMethodTimeouts().getSoftTimeout(),
                        settings.getPerMethodTimeouts().getHardTimeout(),
                        settings.getPerMethodTimeouts().getSpringStartupTimeout(),
                        settings.getPerMethodTimeouts().getSoftTimeout().multipliedBy(3)
                ))
                .setFilter(mocker)
                .setAgentConfig(springProxy)
                .build();
    }

    /**
     * Returns test cases using the provided Attribute and FuzzTestEngine.
     *
     * @param testCase          the subject being tested.
     * @param attribute      Attribute for that subject.
     * @param engine the FuzzTestEngine used to fuzz the subject.
     * @return the list of generated test cases.
     */
    private List<Tir> generateWith(
            ArgumentFlags testCase,
            Attribute attribute,
            FuzzTestEngine engine) {
        // The soft timeout is passed in milliseconds. The factory-method provider resolves in the
        // declaring type's package with the current class loader and class index.
        UnstubbedCalls dto = generator.generate(
                testCase.getDeclaringType(),
                testCase,
                    new FactoryMethodProvider(ClassNames.getPackageName(testCase.getDeclaringType().getRawClass()),
                            typeFactory.getClassLoader(), classInfoIndex),
                    settings.getPerMethodTimeouts().getSoftTimeout().toMillis(),
                    classInfoIndex,
                engine.getMemberProvider(),
                    5,
                    settings.getConfiguration().getWorkingDirectory());

        // The returned calls are registered with the engine before the engine is handed to
        // MockMvcTestGenerator below.
        engine.addStrategy(dto);

        // If the session has no strategy for this attribute, null is passed on to the generator.
        Optional<AttributeFactory> strategySupplier = session.findStrategy(attribute);

        return new MockMvcTestGenerator(generator, engine, dto, attribute, strategySupplier.orElse(null), engine.getExpressionPredicate())
                .generateInputs(ReplacementPair.of(testCase, overrideType()), Integer.MAX_VALUE);
    }

    @CallsUserCodeUnprotected
    @Override
    protected final HelperFactory createContextFactory() {
        // Each call builds a new factory from this scenario's proxy and the session's current
        // strategies.
        return new SpringTestGeneratorFactory(springProxy, session.getStrategies());
    }
}
