/*
 * Adds assertions to a generated test of a repository method. The static factory reads its
 * settings from a fuzz session when it is called: the class index, the soft per-method timeout,
 * the user class loader, the Spring proxy and the integration-test switch. addAssertions first
 * builds a Spring test context, and a property lookup failure becomes a limitation error. It then
 * wires an assertion generator to a Spring-backed recorder. When the repository check is on and a
 * read method can be bound, it appends a call to that method on the act receiver and asserts on
 * that step; otherwise it asserts on the test as it stands.
 */
package com.zalviren.fuzztest.springdata;

import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.AssertionSelector;
import com.zalviren.assertion.generator.core.NoOpAssertionPolicy;
import com.zalviren.assertion.generator.core.ObjectClassifier;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.ApplicationPropertiesSource;
import com.zalviren.cover.spring.SpringContextFactory;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generation2.AssertionAdder;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class RepositoryAssertionGenerator implements AssertionAdder {

	/**
	 * Class index from the session, passed both to the object classifier and to the assertion
	 * generator.
	 */
	private final ClassInfoIndex options;

	/**
	 * Soft per-method timeout in milliseconds, passed to every assertion generation call.
	 */
	private final long timeoutMillis;

	/**
	 * Factory-method resolver rooted at the repository class's package; it is passed as target
	 * info to each generation call.
	 */
	private final FactoryMethodProvider targetInfo;

	private final ClassTypeTerm repositoryType;

	/**
	 * Bound as the only type argument of a generic read method; when it is null, no read call is
	 * built.
	 */
	private final ClassTypeTerm keyType;

	/**
	 * Reassigned on every addAssertions call, so the recorder is always a factory built from
	 * contextLoader and its class loader.
	 */
	@Nullable
	private HelperFactory backendProvider;

	private final SpringProxy contextLoader;

	/** Whether a read call checks the repository after the act: on in Spring integration tests. */
	private final boolean repositoryCheck;

	private RepositoryAssertionGenerator(
			ClassInfoIndex options,
			long timeoutMillis,
			FactoryMethodProvider targetInfo,
			ClassTypeTerm repositoryType,
			ClassTypeTerm keyType,
			SpringProxy contextLoader,
			List<String> profiles,
			boolean repositoryCheck) {
		this.options = options;
		this.timeoutMillis = timeoutMillis;
		this.targetInfo = targetInfo;
		this.repositoryType = repositoryType;
		this.keyType = keyType;
		this.contextLoader = contextLoader;
		this.repositoryCheck = repositoryCheck;
	}

	/**
	 * All settings are copied from the session at this point, so later changes to the session are
	 * not seen by this generator.
	 */
	public static RepositoryAssertionGenerator create(
			FuzzSession session,
			ClassTypeTerm repositoryType,
			ClassTypeTerm keyType) {
		return new RepositoryAssertionGenerator(
				session.getIndexReader(),
				session.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
				new FactoryMethodProvider(
						repositoryType.getRawClass().getPackage().getName(),
						session.getUserClassLoader(),
						session.getIndexReader()),
				repositoryType,
				keyType,
				session.getSpringProxy(),
				session.getSettings().getActiveProfiles(),
				session.getSettings().isSpringIntegrationTests());
	}

	@Override
	public Tir addAssertions(
			Tir tir,
			@Nullable MemberProvider memberProvider,
			@Nullable SpringProxy springProxy) {

		ApplicationContext springContext = null;
		try {
			// The context is built before any assertion work, so a property that cannot be
			// resolved stops generation with a message naming the field and the property sources.
			springContext = SpringContextFactory.createContext(
					contextLoader,
					tir.getClassInfo(),
					TypeTerms.getRawClassPackageName(tir.getMutType().getDefiningType()),
					contextLoader.getClassLoader());
			assert springContext != null : "Expected non-null test context";
		} catch (PropertyResolveException e) {
			// A test without a Spring test attribute reports empty lists of property files and
			// base names.
			List<String> propFiles = Collections.emptyList();
			List<String> baseNames = Collections.emptyList();
			if (tir.getDiAttribute() instanceof SpringTestAttribute) {
				propFiles = ((SpringTestAttribute) tir.getDiAttribute()).getPropertySources();
				baseNames = ((SpringTestAttribute) tir.getDiAttribute()).getTestPropertySources();
			}
			throw new BaseException(
					new SpringValueLookupMessage(
							e.getField().toString(),
							ApplicationPropertiesSource.propertyFileNames(propFiles),
							ApplicationPropertiesSource.baseNames(baseNames)));
		}
		backendProvider = new SpringTestGeneratorFactory(
				contextLoader, contextLoader.getClassLoader());

		ObjectClassifier classifier = ObjectClassifier.create(tir, this.options);
		assert backendProvider != null : "Backend provider should have been initialized";
		AssertionGenerator generator = new AssertionGenerator(
				this.options,
				classifier).withRecorder(backendProvider);
		// Outside Spring integration tests, assertions cover only the existing steps, with the
		// detailed flag off.
		if (!this.repositoryCheck) {
			return generator.generate(tir, false, this.targetInfo, this.timeoutMillis);
		}
		// The read call is made on the act's receiver, which is the object the method under test
		// was called on.
		Step act = tir.getActStep().getReceiver();
		Optional<ActStep> actStep;
		if (this.keyType == null) {
			actStep = Optional.empty();
		} else {
			// A public findAll with no parameters is preferred; otherwise the first zero-argument
			// method in sorted order that returns a value is used. Both void and Void are
			// excluded, so the read call always yields something to assert on.
			Optional<Method> readMethod = findAllMethod(this.repositoryType);
			if (!readMethod.isPresent()) {
				readMethod = ReflectionUtils.getMethodsSorted(this.repositoryType.getRawClass()).stream()
						.filter(m -> m.getParameterCount() == 0)
						.filter(m -> !m.getReturnType().equals(Void.class) && !m.getReturnType().equals(void.class))
						.findFirst();
			}
			if (!readMethod.isPresent()) {
				actStep = Optional.empty();
			} else {
				// A generic method is used only with exactly one type parameter, which is bound to
				// the key type. With more type parameters, readCall stays null and no read call is
				// added.
				ArgumentFlags readCall = null;
				if (ReflectionUtils2.hasTypeParameters(readMethod.get())) {
					// The key type is bound as the only type argument.
					if (readMethod.get().getTypeParameters().length == 1) {
						readCall = ArgumentFlags.of(readMethod.get(), this.repositoryType, new TypeDescriptor2[]{this.keyType});
					}
				} else {
					readCall = ArgumentFlags.of(readMethod.get(), this.repositoryType, new TypeDescriptor2[0]);
				}
				actStep = readCall == null
						? Optional.empty()
						: Optional.of((ActStep) new InstanceMethodExpression(readCall, act, Collections.emptyList()));
			}
		}
		// The read step is appended after all existing steps, and detailed assertions target only
		// that step, using a fresh selector, a no-op policy and the repository's package name.
		return actStep.map(step -> {
			Tir tirWithActStep = tir.withSteps(CollectionUtils.append(
					tir.getStepList().getSteps(),
					new Step[]{step}));
			AssertionSelector assertionSelector = AssertionSelector.create();
			NoOpAssertionPolicy assertionPolicy = new NoOpAssertionPolicy(assertionSelector);
			return generator.generateDetailed(tirWithActStep, Collections.singleton(step), true, this.targetInfo,
					this.timeoutMillis, assertionSelector,
					ClassNames.getPackageName(this.repositoryType.getRawClass()), assertionPolicy);
		}).orElseGet(
				() -> generator.generate(tir, false, this.targetInfo, this.timeoutMillis));
	}

	/**
	 * getMethod finds public methods only, inherited ones included; a missing method gives empty
	 * instead of an exception.
	 */
	@DoesNotCallUserCode
	private static Optional<Method> findAllMethod(ClassTypeTerm repositoryType) {
		try {
			return Optional.of(repositoryType.getRawClass().getMethod("findAll"));
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}
}
