/*
 * Generates tests for Spring Data repository subjects without mocking any bean. prepareFor builds
 * a mock-bean attribute whose mock decision is always false, and an engine that filters on it.
 * generateFor may add the subject to the context classes, then runs a RepositoryValueGenerator
 * under a timer and refines the result with a third of the fuzzing iterations. Repository details
 * are computed lazily once and shared with the assertion generator. generateDefault builds one
 * test by hand: Spring test annotations, an autowired field of the subject type and a single call
 * to the method under test on it.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.engine.MethodTimer;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.function.Memoizer;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringAnnotations;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.springdata.RepositoryAssertionGenerator;
import com.zalviren.fuzztest.springdata.RepositoryInfo;
import com.zalviren.fuzztest.springdata.RepositoryValueGenerator;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Scenario for test generation for Spring Data repositories.
 */
@CallsUserCodeProtected
public class SpringRepositoryScenario extends AbstractSubjectGenerator {
    /**
     * The lambda runs only when the supplier is first asked, not during field initialisation.
     * The subject (the repository) and the other inherited state are therefore read at that later
     * point; its methods are resolved in the subject's package.
     */
    private final Supplier<RepositoryInfo> repositoryInfoSupplier = Memoizer.memoize(() ->
            RepositoryInfo.create(typeFactory.forName(methodGroup.getClassName()), typeFactory.getClassLoader(),
                    classInfoIndex, new FactoryMethodProvider(ClassNames.getPackageName(methodGroup.getClassName()),
                            typeFactory.getClassLoader(), classInfoIndex)));
    /**
     * Taken from the session. It provides the registry's factories, the engine's agent config and
     * the context factory.
     */
    private SpringProxy proxy;
    /**
     * Passed unchanged to every RepositoryValueGenerator.
     */
    private final boolean strictMatching;

    /**
     * Supplied by the caller. It is used for unmockable checks, repository-type tests and
     * qualifier lookup.
     */
    private final ClassFilter repositoryFilter;

    @CallsUserCodeUnprotected
    public SpringRepositoryScenario(
            MethodSignature representativeMethod,
            Class<?> originalTestClass,
            FuzzSession configuration,
            boolean strictMatching,
            ClassFilter filter) {
        super(representativeMethod, originalTestClass, configuration);
        this.strictMatching = strictMatching;

        this.proxy = configuration.getSpringProxy();
        // Only checked when assertions are enabled; otherwise a null proxy surfaces at its first
        // use.
        assert proxy != null : "Spring Lite Proxy not initialized properly.";
        this.repositoryFilter = filter;
    }

    @CallsUserCodeUnprotected
    private RepositoryInfo getStrategySupplierValue() {
        // The first call computes the RepositoryInfo, and every later call returns that same
        // instance.
        return repositoryInfoSupplier.get();
    }

    @CallsUserCodeUnprotected
    @Override
    protected final AssertionAdder createAssertionAdder() {
        // Assertions are built for the representative method's class, loaded with the current
        // class loader. The cast requires the repository's entity type to resolve to a
        // ClassTypeTerm.
        return RepositoryAssertionGenerator.create(
                this.session,
                new ClassTypeTerm(
                        methodGroup
                                .getRepresentativeMethod()
                                .getClass(typeFactory.getClassLoader())),
                (ClassTypeTerm) getStrategySupplierValue().getEntityType().toTypeTerm());
    }

    @Override
    @DoesNotCallUserCode
    public boolean isPartial() {
        // Always true for this scenario.
        return true;
    }

    @Override
    public final String getKind() {
        // A fixed kind string, also used as the timer key in generateFor.
        return "SRe";
    }

    @Override
    final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags testCase) {

        // Mock nothing
        Predicate<ClassTypeTerm> mocker = t -> false;

        String packageName = ClassNames.getPackageName(testCase.getDeclaringType().getRawClass());
        ClassTypeTerm classTypeTerm = testCase.getDeclaringType();
        // Because the mocker always returns false, the combined check is false for every term, so
        // no bean is mocked whatever the filter says.
        SpringMockBeanAttribute attribute = SpringMockBeanAttribute.createMockBeanAttribute(BeanSetupRegistry.create(
                typeFactory.forName(classTypeTerm.getName()),
                proxy.getSpringFactories()
        ), t -> { return !repositoryFilter.isUnmockable(((ClassTypeTerm) t).getRawClass()) && mocker.test((ClassTypeTerm) t); },
                settings.isSpringIntegrationTests(),
                repositoryFilter,
                classTypeTerm,
                testCase,
                settings.getActiveProfiles(),
                TestGenerationUtils.loadClasses(settings.springConfigurationClasses, session.getUserClassLoader()));

        // The engine's filter follows the attribute's accepts check.
        Predicate<ClassTypeTerm> mockable = t -> attribute.accepts(t);
        ExpressionPredicate predicate = predicateFor();

        FuzzTestEngine strategy = newEngine(
                packageName,
                testCase.getExecutable().getDeclaringClass())
                .setMockingDecider(predicate)
                .setTimeouts(settings.getPerMethodTimeouts())
                .setFilter(mockable)
                .setAgentConfig(proxy)
                .build();

        return Pair.of(strategy, attribute);
    }

    @CallsUserCodeUnprotected
    @Override
    final List<Tir> generateFor(ArgumentFlags testCase, FuzzContext strategy, Attribute attribute) {
        // Only checked when assertions are enabled; otherwise a different attribute fails at the
        // cast below.
        assert attribute instanceof SpringMockBeanAttribute : "The strategy object must be created by the same scenario object";
        SpringMockBeanAttribute repositories = (SpringMockBeanAttribute) attribute;
        // When the session has no strategy for this attribute, the generator receives null.
        AttributeFactory repositorySupplier = session.findStrategy(attribute).orElse(null);
        final RepositoryValueGenerator objectGenerator;
        // A subject that the repository filter does not match is added to the context's classes,
        // unless the context is configured by locations (which take no classes beside them).
        if(!repositoryFilter.hasRepositoryType(typeFactory.forName(testCase.getDeclaringType().getName())) && !(repositories.getContextConfiguration().hasLocations())) {
            // Adds only the subject's raw class to the context configuration.
            repositories.getContextConfiguration().addClasses(Collections.<Class<?>>singletonList(testCase.getDeclaringType().getRawClass()));
        }
        final RefinementLoop loop = new RefinementLoop(settings, strategy, testCase, getDiagnosticSink());
        List<Tir> generated;
        try (SegmentScope ignored = new SegmentScope(MethodTimer.getOrCreate(getKind()))) {
            // Creating the generator is the first use of the memoized repository info for this
            // scenario, unless assertions were built first.
            objectGenerator = new RepositoryValueGenerator(
                    strategy,
                    strategy.getExpressionPredicate(),
                    repositorySupplier,
                    repositoryFilter,
                    testCase.getDeclaringType(),
                    strictMatching,
                    getStrategySupplierValue(),
                    repositories);
            generated = objectGenerator.generateInputs(
                    ReplacementPair.of(testCase, overrideType()),
                    Integer.MAX_VALUE);
        }
        // Integer division: 9 fuzzing iterations allow 3 refinement iterations, and fewer than 3
        // allow none.
        final int maxNewIterations = settings.getFuzzingIterations() / 3;
        return loop.refine(generated, maxNewIterations, false);
    }

    @Override
    final List<Tir> generateDefault(ArgumentFlags testCase) {
        // The default test uses the declaring type directly; no override type is consulted.
        ClassTypeTerm classTypeTerm = testCase.getDeclaringType();
        TestCaseBuilder builder = new TestCaseBuilder(typeFactory);

        // Add Spring test annotations
        boolean isRepositoryTest = repositoryFilter.hasRepositoryType(typeFactory.forName(classTypeTerm.getName()));
        // Configures a repository-test kind whose context classes and class list are the subject
        // alone, with the active profiles. A missing qualifier is passed as null.
        builder.getTestBuilder().addAnnotations(SpringTestAnnotations.buildConfigs(
                settings.getActiveProfiles(),
                Collections.emptyList(),
                TestContextSettings.ofClasses(new Class[] {classTypeTerm.getRawClass()}),
                Collections.singletonList(classTypeTerm.getRawClass()),
                SpringTestAttribute.TestKind.REPOSITORY_TEST_KIND,
                Collections.emptyList(),
                false,
                isRepositoryTest,
                SpringAnnotations.resolveQualifier(repositoryFilter, typeFactory.forName(classTypeTerm.getName())).orElse(null),
                false));

        // Construct autowired class instance
        FieldDeclaration2 autowiredInstance = builder.getTestBuilder().declareField(
                classTypeTerm,
                StringHelper.lowerFirst(classTypeTerm.getRawClass().getSimpleName()),
                Collections.singletonList(Annotation2.autowired()));

        // The single step calls the method under test on this test's autowired field, with
        // arguments built for the test case.
        builder.addStatement(builder.createStep(
                testCase,
                builder.getTestBuilder().fieldAccess(autowiredInstance, builder.getTestBuilder().thisTerm()),
                builder.createArguments(testCase)));

        // Always exactly one test, built from the builder's state.
        return Collections.singletonList(builder.build());
    }

    @CallsUserCodeUnprotected
    @Override
    protected final HelperFactory createContextFactory() {
        // Each call builds a new factory from this scenario's proxy and the session's current
        // strategies.
        return new SpringTestGeneratorFactory(proxy, session.getStrategies());
    }
}
