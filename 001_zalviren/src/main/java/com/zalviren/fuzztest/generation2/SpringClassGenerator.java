/*
 * Generates Spring-context tests for one method. prepareFor decides how mocks and bean
 * construction are chosen, then builds a Spring test attribute. It uses the XML bean index when
 * that index knows the subject type and a bean setup registry otherwise, and returns an engine
 * filtered by that choice together with the attribute. generateFor feeds that attribute and the
 * session strategy found for it into a result mapper, runs a refinement loop with a third of the
 * fuzzing iterations, marks the proxy context dirty and tags results against the defining class's
 * methods. generateDefault emits an autowired-field test.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.tir.expression.step.ActStep;
import java.util.Set;
import java.util.LinkedHashSet;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.engine.MethodTimer;
import com.zalviren.cover.analysis.dummy.AnalysisResultParser;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.spring.BeanSetupRegistry;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.spring.XmlBeanIndex;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.repository.RepositoryTestGenerator;
import com.zalviren.fuzztest.generation3.ResultMapper;
import com.zalviren.fuzztest.generation3.SpringProxyAssertions;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A fuzzing engine to automatically generate unit tests instantiating mock Spring beans.
 */
@CallsUserCodeProtected
public final class SpringClassGenerator extends AbstractSubjectGenerator {

	/**
	 * Passed to the mockability rules, the bean construction choice, the repository source and the
	 * result mapper; toString shows it under "it".
	 */
	private final boolean springMode;
	/**
	 * Session's Spring proxy: it supplies factories to the bean registry and agent settings to the
	 * engine, is marked dirty after generation and backs the helper factory.
	 */
	private final SpringProxy configuration;

	@CallsUserCodeUnprotected
	public SpringClassGenerator(MethodSignature target, @Nullable Class<?> maybeDeclaringClass, FuzzSession session,
								boolean springMode) {
		super(target, maybeDeclaringClass, session);
		this.springMode = springMode;
        this.configuration = session.getSpringProxy();
    }

	@Override
	protected final AssertionAdder createAssertionAdder() {
		return SpringProxyAssertions.create(session, methodGroup.getRepresentativeMethod().getPackage());
	}

	@Override
	@DoesNotCallUserCode
	public final boolean isPartial() {
		return true;
	}

	@Override
	public final String getKind() {
		return "SCm";
	}

	@Override
	final Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags target) {
		// One filter serves both the XML exclusion check and the attribute built below.
		ClassFilter codeCoverageFilter = new ClassFilter();
		String vip = ClassNames.getPackageName(target.getDefiningType().getRawClass());
		// An override type, when present, replaces the defining type for mocking, XML lookup and
		// the attribute; the engine's package and class still come from the defining type.
		ClassTypeTerm typeTerm = (overrideType() != null ? overrideType() : target.getDefiningType());
		ExpressionPredicate mockDerive;
		Predicate<ClassTypeTerm> constructorCall;
		// With Mockito on the class path of the code under test, mocking is derived from
		// mockability rules. In springMode, bean construction follows the mock prefixes; otherwise
		// it follows the derived mocks. Without it, no type is mocked or counts as a constructor call.
		if (typeFactory.getMockitoProxy().isPresent()) {
			mockDerive = new AnalysisResultParser(MockabilityRule.createDefaultRules(typeTerm.getRawClass(),
					true, true, springMode, true,
					Collections.<String>emptySet(), settings.getMockPrefixes()),
					typeTerm.getRawClass());
			constructorCall = springMode ?
					BeanSetupRegistry.includeExcludeMatcher(Collections.<String>emptySet(), settings.getMockPrefixes())
					: BeanSetupRegistry.matcherFor(mockDerive);
		} else {
			mockDerive = (type, previouslyMockable) -> false;
			constructorCall = classTypeTerm -> false;
		}
		boolean xmlBeansExcluded;
		boolean xmlBeansExists;
		XmlBeanIndex xmlBeans = XmlBeanIndex.build(session.getSettings().getClasspath());
		// The coverage filter's verdict on the type is passed to the XML index lookup below.
		xmlBeansExcluded = codeCoverageFilter.isExcluded(typeTerm.getRawClass());
		SpringTestAttribute recording;
		// The assignment in the condition records whether the XML index knows the type, which
		// later selects the engine filter.
		if (xmlBeansExists = xmlBeans.isIndexed(typeTerm.getRawClass(), xmlBeansExcluded)) {
			recording = SpringTestAttribute.create(xmlBeans, typeTerm, target, codeCoverageFilter,
					settings.isSpringIntegrationTests(), settings.getActiveProfiles());
		} else {
			BeanSetupRegistry setupRegistry = BeanSetupRegistry.create(typeFactory.forName(typeTerm.getName()), configuration.getSpringFactories());
			// Only non-array types accepted by the constructor-call matcher qualify for bean
			// construction; the configured Spring configuration classes are loaded through the
			// user class loader.
			recording = SpringMockBeanAttribute
					.createMockBeanAttribute(setupRegistry, typeTerm1 -> !TypeTerms.isArrayType(typeTerm1)
							&& constructorCall.test((ClassTypeTerm)typeTerm1),
							settings.isSpringIntegrationTests(), codeCoverageFilter, typeTerm, target,
							settings.getActiveProfiles(),
							TestGenerationUtils
									.loadClasses(settings.springConfigurationClasses,
											session.getUserClassLoader()));
		}
		Predicate<ClassTypeTerm> terminalMatcher;
		if (xmlBeansExists) {
			// With XML beans, any type the index knows, checked with exclusion set to false,
			// passes; otherwise the attribute decides.
			terminalMatcher = type ->
					xmlBeans.isIndexed(type.getRawClass(), false);
		} else {
			terminalMatcher = type -> recording.accepts(type);
		}
		FuzzTestEngine engine = newEngine(vip, target.getDefiningType().getRawClass())
				.setMockingDecider(mockDerive)
				.setTrackCoverage(settings.isMockingEnabled())
				.setTimeouts(settings.getPerMethodTimeouts())
				.setFilter(terminalMatcher)
				.setAgentConfig(configuration)
				.build();
		return Pair.of(engine, recording);
	}

	@Override
	@CallsUserCodeUnprotected
	final List<Tir> generateFor(ArgumentFlags target, FuzzContext fuzzContext, Attribute attr) {
		// The session may have no strategy for this attribute, in which case the mapper gets null.
		Optional<AttributeFactory> strategy = session.findStrategy(attr);
		TestInputSource inputGenerator = null;
		// Repository inputs depend on the session's recorded runs, not on the attr built by
		// prepareFor.
		if (traceRecorder != null) {
			inputGenerator = RepositoryTestGenerator.createWithContextConfig(traceRecorder,
					settings.getPerMethodTimeouts().getSoftTimeout(), settings.getMockPrefixes(),
					settings.getActiveProfiles(), springMode, this.classInfoIndex);
		}
		ResultMapper mapper = null;
		// The mapper is built when there are no recorded runs or fuzzing iterations are
		// positive; otherwise null is passed.
		if (traceRecorder == null || settings.getFuzzingIterations() > 0) {
			// The context holds no FactoryMethodProvider; ValueInputSource does not keep it.
			mapper = new ResultMapper(5, fuzzContext.getCandidateProvider(), typeFactory,
					attr, strategy.orElse(null), fuzzContext.getExpressionPredicate(),
                    fuzzContext.getValueProvider(), null, fuzzContext.getStackTraceFilter(), springMode);
		}
		RefinementLoop loop = new RefinementLoop(settings, fuzzContext, target, getDiagnosticSink());
		// Integer division: 10 configured iterations give 3, and fewer than 3 give 0.
		int actualFuzzingIterations = settings.getFuzzingIterations() / 3;
		// At least one source is non-null, since a trace recorder yields the repository source and
		// its absence yields the mapper. Unlike prepareFor, the pair uses the defining type, not
		// overrideType().
		List<Tir> results = TestGenerationUtils.generateTests(ReplacementPair.of(target, target.getDefiningType()),
				loop, actualFuzzingIterations,
				inputGenerator, mapper, MethodTimer.getOrCreate("TestGenerationUtils.generateTests(..)"));
		// Runs only after generateTests returns, before results are tagged.
		configuration.markContextDirty();
		ClassTypeTerm typeTerm = target.getDefiningType();
		// The LinkedHashSet keeps the index's method order while dropping duplicates.
		Set<NameAndDescriptor> methods = new LinkedHashSet<>(classInfoIndex.methodsOf(typeTerm.getRawClass().getName()));
		// Results are passed to markMatching with a filter over the defining class's methods from
		// the class info index.
		TestGenerationUtils.markMatching(results, new MethodSetFilter(methods));
		return results;
	}

	@Override
	final List<Tir> generateDefault(ArgumentFlags target) {
		// Same shape as AbstractSpringGenerator.generateDefault but with no annotation check and
		// the Spring unit test kind, so Spring setup is emitted for every subject.
		ClassTypeTerm rawClass = target.getDefiningType();
		TestCaseBuilder builder = new TestCaseBuilder(typeFactory);
		builder.getTestBuilder().addAnnotations(SpringTestAnnotations.buildConfigs(settings.getActiveProfiles(),
				Collections.<String>emptyList(),
				TestContextSettings.ofClasses(rawClass.getRawClass()),
				Collections.<Class<?>>singletonList(rawClass.getRawClass()),
				SpringTestAttribute.TestKind.SPRING_UNIT_TEST_KIND,
				Collections.emptyList(),
				false,
				false,
				null,
				false));
		FieldDeclaration2 field = builder.getTestBuilder().declareField(rawClass,
				StringHelper.lowerFirst(rawClass.getRawClass().getSimpleName()),
				Collections.<Annotation2>singletonList(Annotation2.autowired()));
		// The context configuration goes on the test class; the autowired field is read on it.
		Step fieldInitialization = builder.getTestBuilder().fieldAccess(field, builder.getTestBuilder().thisTerm());
		ActStep method = builder.createStep(target, fieldInitialization, builder.createArguments(target));
		builder.addStatement(method);
		return Collections.singletonList(builder.build());
	}

	@Override
	@CallsUserCodeUnprotected
	protected final HelperFactory createContextFactory() {
		// Built from the stored proxy and the session's strategies, as in AbstractSpringGenerator.
		return new SpringTestGeneratorFactory(configuration, session.getStrategies());
	}

	@Override
	public final String toString() {
		// Shows the kind followed by prefixNegation applied to springMode under "it" and to
		// matchFieldNames under "fnm".
		return String.format("%s (%s, %s)", getKind(),
				StringHelper.prefixNegation("it", springMode),
				StringHelper.prefixNegation("fnm", matchFieldNames));
	}

}
