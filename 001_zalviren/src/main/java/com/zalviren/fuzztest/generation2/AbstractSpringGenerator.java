/*
 * Builds tests for one method whose subject may live in a Spring context, sharing Spring-aware
 * assertions and a Spring helper factory built from the session's Spring proxy, and reporting
 * every result as partial. Subclasses supply preparation and generation. The final default path
 * first scans the subject class reflectively for an annotation whose type lies under the strategy
 * root package's beans subpackage. The scan covers constructors, the superclass chain's class
 * annotations, methods, parameters and fields, and the annotations reachable from those. Without a
 * hit it emits a plain call on a created receiver; with one it emits a Spring-configured test that
 * calls the method on an autowired field.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.TypeHierarchy;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.generation3.SpringProxyAssertions;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.TestContextSettings;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Executable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * An abstract class for generating Spring tests.
 */
@CallsUserCodeProtected
abstract class AbstractSpringGenerator extends AbstractSubjectGenerator {

	/**
	 * Spring factories given by the caller, protected so subclasses can read them.
	 */
	protected final SpringFactories springFactories;
	/**
	 * Spring proxy read once from the session at construction; createContextFactory builds the
	 * helper factory from it.
	 */
	protected final SpringProxy testConfig;

    /**
     * Creates a Spring test generator using the given Spring factories and the session's Spring proxy.
     */
    @CallsUserCodeUnprotected
	public AbstractSpringGenerator(MethodSignature target, Class<?> maybeSubjectType,
								   FuzzSession session, SpringFactories factories) {
		super(target, maybeSubjectType, session);
		this.springFactories = factories;
		this.testConfig = session.getSpringProxy();
	}

	@Override
	protected AssertionAdder createAssertionAdder() {
		// Assertions come from the Spring proxy assertion adder, scoped to the package of the
		// group's representative method.
		return SpringProxyAssertions.create(session, methodGroup.getRepresentativeMethod().getPackage());
	}

	@Override
	@DoesNotCallUserCode
	public boolean isPartial() {
		// Always true, so a FallbackTestGenerator holding this sub also reports itself partial
		// through its anyMatch.
		return true;
	}

	@Override
	@CallsUserCodeUnprotected
	protected final HelperFactory createContextFactory() {
		// Final, so every subclass uses the same helper factory, built from the stored proxy and
		// the session's strategies.
		return new SpringTestGeneratorFactory(this.testConfig, session.getStrategies());
	}

	/**
	 * Re-declared abstract with the unprotected user-code annotation;
	 * AbstractSubjectGenerator.prepare calls it with the first flags of its list.
	 */
	@Override
	@CallsUserCodeUnprotected
	abstract Pair<FuzzContext, Attribute> prepareFor(ArgumentFlags target);

	/**
	 * Re-declared abstract in the same way; AbstractSubjectGenerator.generate passes it the first
	 * flags together with the context and attribute from prepareFor.
	 */
	@Override
	@CallsUserCodeUnprotected
	abstract List<Tir> generateFor(ArgumentFlags target, FuzzContext context, Attribute attr);

	@Override
	final List<Tir> generateDefault(ArgumentFlags flag) {
    	ClassTypeTerm rawClass = flag.getDefiningType();
		TestCaseBuilder builder = new TestCaseBuilder(typeFactory);
    	// No Spring annotation found means the subject is treated as a plain class: a receiver is
    	// created and the target is called on it, with no context setup.
    	if (!hasSpringAnnotation(rawClass.getRawClass(), ScanStrategy.INSTANCE)) {
			Step receiver = builder.createReceiver(flag);
			builder.createStatement(flag, receiver);
    		return Collections.singletonList(builder.build());
		}
    	// The context configuration goes on the test class; the autowired field below is read on it.
    	builder.getTestBuilder().addAnnotations(SpringTestAnnotations.buildConfigs(settings.getActiveProfiles(),
				Collections.<String>emptyList(),
				TestContextSettings.ofClasses(rawClass.getRawClass()),
				Collections.<Class<?>>singletonList(rawClass.getRawClass()),
				SpringTestAttribute.TestKind.NON_SPRING_TEST_KIND,
				Collections.emptyList(),
				false,
				false,
				null,
				false));
    	// The field's name is the subject's simple name passed through lowerFirst, and it carries
    	// only the autowired annotation.
    	FieldDeclaration2 field = builder.getTestBuilder().declareField(rawClass,
				StringHelper.lowerFirst(rawClass.getRawClass().getSimpleName()),
				Collections.<Annotation2>singletonList(Annotation2.autowired()));
		// The call's receiver is this.field rather than a constructed instance, so the test
		// depends on the context to supply the subject.
		Step fieldInitialization = builder.getTestBuilder().fieldAccess(field, builder.getTestBuilder().thisTerm());
		ActStep method = builder.createStep(flag, fieldInitialization, builder.createArguments(flag));
		builder.addStatement(method);
    	return Collections.singletonList(builder.build());
	}

	/**
	 * Collects annotations and parameter annotations for given methods/constructors.
	 */
	private static void collectAnnotations(List<? extends Executable> fields, Consumer<Collection<Annotation>> collector) {
		// Each executable's own annotations go to the collector first, one collection per
		// executable, then each parameter's annotations, one collection per parameter; an
		// executable with no parameters adds nothing in the second pass.
		fields.stream().map(AccessibleObject::getAnnotations).map(Arrays::asList).forEach(collector);
		fields.stream()
				.flatMap(field -> Stream.of(field.getParameterAnnotations()))
				.map(Arrays::asList)
				.forEach(collector);
	}

	/**
	 * Collects all annotations for given class.
	 *
	 * @param clazz class to collect annotations.
	 * @param collector collector for annotations.
 	 */
	private static void collectAnnotations(Class<?> clazz, Consumer<Collection<Annotation>> collector) {
		// Constructors are read from clazz alone, while class annotations, declared methods and
		// declared fields are read for every class the superclass chain yields.
		collectAnnotations(ReflectionUtils.getDeclaredConstructorsSorted(clazz), collector);
		for (Class<?> c : TypeHierarchy.getSuperclassChain(clazz)) {
			collector.accept(ReflectionUtils.getAnnotationsSorted(c));
			collectAnnotations(ReflectionUtils.getDeclaredMethodsSorted(c), collector);
			ReflectionUtils.getDeclaredFieldsSorted(c).stream()
					.map(AccessibleObject::getAnnotations)
					.map(Arrays::asList)
					.forEach(collector);
		}
	}

	/**
	 * Test if class is a Spring class or has a Spring annotation in its hierarchy.
	 *
	 * @param clazz class to check
	 * @return true if clazz is a Spring class, otherwise false.
     */
    public static boolean isSpringClass(Class<?> clazz) {
		// Uses the shared scan strategy, the same one generateDefault checks with.
		return hasSpringAnnotation(clazz, ScanStrategy.INSTANCE);
    }

	/**
	 * Determines if the class has Spring annotation, either directly or in its hierarchy.
	 *
	 * @param rawClass class to check.
	 * @param strategy strategy used to determine spring annotation.
	 */
	private static boolean hasSpringAnnotation(Class<?> rawClass, ScanStrategy strategy) {
		// Breadth-first walk: pop takes from the head of the ArrayDeque while addAll appends at
		// the tail.
		Deque<Annotation> queue = new ArrayDeque<>();
		collectAnnotations(rawClass, queue::addAll);
		Set<Annotation> visited = new LinkedHashSet<>();
		while (!queue.isEmpty()) {
			Annotation next = queue.pop();
			// visited relies on annotation equality, so equal annotations found on several members
			// are examined once and cycles between annotations end.
			if (visited.contains(next))
				continue;
			String annotationType = next.annotationType().getName();
			// A match needs the fully qualified type name to start with the root package followed
			// by ".beans.", so a type sitting directly in the root package does not count.
			if (annotationType.startsWith(strategy.getRootPackage() + ".beans.")) {
				return true;
			}
			// Annotations on next's runtime class are queued for later checks; next is marked
			// visited only after it failed to match.
			queue.addAll(ReflectionUtils.getAnnotationsSorted(next.getClass()));
			visited.add(next);
		}
		return false;
	}
}
