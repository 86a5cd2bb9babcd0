/*
 * Builds one test for a repository method. It gets a repository instance from the member provider,
 * creates two pre-existing entities, saving them where possible, and then generates one argument
 * per parameter before calling the method on the repository. Pageable and Sort parameters get
 * their unpaged and unsorted constants, and Example parameters wrap a generated value. Entity and
 * entity-list parameters get saved entities, and in methods whose name ends in ById, ID parameters
 * come from the ID accessor of saved entities. Each helper block has its dependencies marked
 * autowired, and the finished test passes through the value resolver. idCounter is shared across
 * all entity builds, giving each build its own offset.
 */
package com.zalviren.fuzztest.springdata;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.MethodParameterNames;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Generates inputs for a repository method under test: the repository,
 * pre-existing entities and the method's arguments.
 */
public final class RepositoryValueGenerator implements TestInputSource {
	/**
	 * These signatures are resolved through the test class loader only when a parameter of the
	 * matching class is met.
	 */
	private static final MethodSignature pageableUnpaged = MethodSignature.of(
			"org.springframework.data.domain.Pageable",
			"unpaged",
			"()Lorg/springframework/data/domain/Pageable;");
	private static final MethodSignature sortUnsorted = MethodSignature.of(
			"org.springframework.data.domain.Sort",
			"unsorted",
			"()Lorg/springframework/data/domain/Sort;");
	private static final MethodSignature exampleOf = MethodSignature.of(
			"org.springframework.data.domain.Example",
			"of",
			"(Ljava/lang/Object;)Lorg/springframework/data/domain/Example;");
	/**
	 * Arrays.asList(Object...) wraps three generated elements into a list argument.
	 */
	private static Method asListMethod = TypeHelper.findMethod(
			Arrays.class,
			"asList",
			Object[].class);

	private final FuzzContext context;

	private final ExpressionPredicate valueFactory;

	private AttributeFactory valueResolver;

	private final ClassTypeTerm repositoryType;

	private final RepositoryInfo repositoryInfo;

	private final SpringMockBeanAttribute scope;

	/**
	 * Incremented on every entity build and never reset, so offsets keep growing across calls on
	 * the same instance.
	 */
	private int idCounter;

	/**
	 * Create the value generator for a repository.
	 *
	 * @param context Fuzz testing context.
	 * @param valueFactory Predicate used when resolving generated values.
	 * @param valueResolver Value resolver used to add generated values to an
	 *                      existing test.
	 * @param classFilter Unused.
	 * @param repositoryType Type of the repository.
	 * @param error Unused.
	 * @param repositoryInfo Entity, ID and accessor information of the
	 *                       repository.
	 * @param scope Attribute passed to the value resolver.
	 */
	public RepositoryValueGenerator(
			FuzzContext context,
			ExpressionPredicate valueFactory,
			AttributeFactory valueResolver,
			ClassFilter classFilter,
			ClassTypeTerm repositoryType,
			boolean error,
			RepositoryInfo repositoryInfo,
			SpringMockBeanAttribute scope) {
		this.context = context;
		this.valueFactory = valueFactory;
		this.valueResolver = valueResolver;
		this.repositoryType = repositoryType;
		this.repositoryInfo = repositoryInfo;
		this.scope = scope;
	}

	/**
	 * Generate test inputs for the code under test.
	 *
	 * @param firstTest Replacement pair whose original call is the method
	 *                  under test.
	 * @param targetCount Unused; a single test is returned.
	 * @return A list holding one generated test.
	 */
	@CallsUserCodeUnprotected
	@Override
	public final List<Tir> generateInputs(ReplacementPair firstTest, int targetCount) {
		TestTirBuilder builder = TestTirBuilder.create(context.getClassLoaderProvider());
		LifecycleHarness.applyTestBase(builder, firstTest.getOriginal());
		// The repository itself must be buildable; if no member can produce it, generation stops
		// with an instantiation message.
		ValueRequest repositoryValueRequest = ValueRequest.builder(5, repositoryType).build();
		RankedMember result = context.getMemberProvider().findBestMember(
				repositoryType,
				repositoryValueRequest
		).orElseThrow(() -> new BaseException(new ClassInstantiationMessage(ClassName.fromClass(repositoryType.getRawClass()))));

		BlockResult callResult = result.member;
		// Stubs are declared before the helper block is added; the same order is kept for every
		// generated block in this class.
		stubCalls(builder, callResult);
		builder.addHelper(callResult);
		Step repository = callResult.getResult();

		ArgumentFlags existingTestMethod = firstTest.getOriginal();
		// Request for pre-existing entities, used for two builds below, so the repository holds
		// two entities before the act; the steps those calls return are discarded.
		ValueRequest base = ValueRequest.builder(5, repositoryType)
				.setLabel("preExisting")
				.setInherited(true)
				.setPeriod(5)
				.build();

		/* Arbitrary values for pre-existing instances. */
		buildWrapped(firstTest, builder, repository, base);
		buildWrapped(firstTest, builder, repository, base);

		TypeDescriptor2[] parameterTypes = firstTest.getOriginal().getParameterTypes();
		List<String> names = MethodParameterNames.getParameterNames(firstTest.getOriginal().getExecutable());
		Stream<Pair<TypeDescriptor2, Optional<String>>> parameters;
		// Parameter names serve as value labels only when there is one for every parameter;
		// otherwise every label is empty.
		if (names != null && names.size() == parameterTypes.length) {
			parameters = IntStream.range(0, parameterTypes.length)
					.mapToObj(i -> Pair.of(parameterTypes[i], Optional.of(names.get(i))));
		} else {
			parameters = Arrays.stream(parameterTypes)
					.map(parameterType -> Pair.of(parameterType, Optional.<String>empty()));
		}

		List<Step> generatedParams = parameters
				.map(pair -> {
					TypeDescriptor2 parameterType = pair.first;
					String parameterName = pair.second.orElse(null);
					// Each argument request records the method under test and its declaring class
					// as owner and source, and may be cached.
					ValueRequest valueRequest = ValueRequest
							.builder(5, this.repositoryType)
							.setSource(ClassName.fromClass(firstTest.getOriginal().getDefiningType().getRawClass()))
							.setOwner(MethodSignature.fromExecutable(firstTest.getOriginal().getExecutable()))
							.setLabel(parameterName)
							.setInherited(true)
							.setCacheable(true)
							.build();
					// Every parameter must have a raw class; a parameter type without one raises
					// an AssertionError.
					String className = parameterType.getOptionalRawClass().<String>map(Class::getName)
							.orElseThrow(() -> new AssertionError("Non-concrete parameter type " + parameterType));

					if (className.equals(pageableUnpaged.className)) {
						return builder.invokeStatic(ArgumentFlags.ofDeclaringClass(
								pageableUnpaged.resolve(context.getClassLoaderProvider().getClassLoader()),
								new TypeDescriptor2[0]));
					}
					if (className.equals(sortUnsorted.className)) {
						return builder.invokeStatic(ArgumentFlags.ofDeclaringClass(
								sortUnsorted.resolve(context.getClassLoaderProvider().getClassLoader()),
								new TypeDescriptor2[0]));
					}
					// For an Example parameter a value of its first type argument is generated and
					// wrapped, so Example<User> becomes Example.of(user).
					if (className.equals(exampleOf.className)) {
						TypeDescriptor2 exampleType = parameterType.getTypeArguments()[0];
						RankedMember exampleMember = context.getMemberProvider().findBestMember(exampleType, valueRequest).orElseThrow(() -> new BaseException(new ClassInstantiationMessage(ClassName.fromClass(exampleType.getOptionalRawClass().get()))));
						BlockResult exampleValue = exampleMember.member;
						stubCalls(builder, exampleValue);
						builder.addHelper(exampleValue);

						final Executable e = exampleOf.resolve(context.getClassLoaderProvider().getClassLoader());
						return builder.invokeStatic(
								ArgumentFlags.of(
										e,
										new ClassTypeTerm(e.getDeclaringClass()),
										new TypeDescriptor2[]{exampleType}),
								exampleValue.getResult());
					}

					// Order matters: the entity check runs before the ById checks, so any
					// parameter whose class is a supertype of the entity, such as Object, receives
					// a saved entity.
					if (parameterType.getOptionalRawClass().filter(
							type -> type.isAssignableFrom(this.repositoryInfo.getEntityType().getRawClass())).isPresent()) {
						return buildWrapped(firstTest, builder, repository, valueRequest);
					}
					// A list-typed parameter whose element type matches the entity gets
					// Arrays.asList with three saved entities.
					if (isListParameterOf(parameterType, this.repositoryInfo.getEntityType().toTypeTerm())) {
						return buildAsList(
								builder,
								this.repositoryInfo.getEntityType().toTypeTerm(),
								() -> buildWrapped(firstTest, builder, repository, valueRequest));
					}
					// ID parameters come from saved entities only in methods whose name ends in
					// ById, such as findById, so the ID belongs to an entity created in the test.
					if (firstTest.getOriginal().getExecutable().getName().endsWith("ById")) {
						if (parameterType.getOptionalRawClass().filter(
								type -> type.isAssignableFrom(this.repositoryInfo.getIdType().getRawClass())).isPresent()) {
							return buildFromConstructor(firstTest, builder, repository, valueRequest);
						}
						if (isListParameterOf(parameterType, this.repositoryInfo.getIdType().toTypeTerm())) {
							return buildAsList(
									builder,
									this.repositoryInfo.getIdType().toTypeTerm(),
									() -> buildFromConstructor(firstTest, builder, repository, valueRequest));
						}
					}
					// Any other parameter falls back to the member provider, and generation fails
					// if no member can build it.
					RankedMember member = context.getMemberProvider().findBestMember(
							parameterType,
							valueRequest
					).orElseThrow(() -> new BaseException(new ClassInstantiationMessage(ClassName.fromClass(parameterType.getOptionalRawClass().get()))));
					BlockResult value = member.member;
					stubCalls(builder, value);
					builder.addHelper(value);
					return value.getResult();
				})
				.collect(Collectors.toList());

		// The act calls the method under test on the repository with the generated arguments in
		// parameter order.
		ActStep object = builder.invokeInstance(firstTest.getOriginal(), repository, generatedParams);
		return Collections.singletonList(addGeneratedValues(builder.actWithSteps(
				existingTestMethod.toTypeToken(),
				Collections.singletonList(object))));
	}

	/**
	 * Applies the value resolver to a copy of the test.
	 *
	 * @param testToExtend Test being extended.
	 * @return Copy of the test with the resolved values, or with the error
	 *         message if resolution failed.
	 */
	private Tir addGeneratedValues(Tir testToExtend) {
		// The resolver works on a deep copy, and its filter asks valueFactory about each candidate
		// with the second argument set to false.
		Tir print = testToExtend.deepCopy();
		try {
			print.setDiAttribute(valueResolver.transform(
					testToExtend.getMutType().getDefiningType(),
					scope,
					x -> valueFactory.test(x, false)));
		} catch (BaseException e) {
			print.withIncompletenessReason(e.getBaseMessage());
		}

		return print;
	}

	@CallsUserCodeUnprotected
	private static boolean isListParameterOf(TypeDescriptor2 existing, TypeDescriptor2 generated) {
		// Matches when the parameter's raw class accepts a List and its first type argument equals
		// the element type after wildcards are resolved; for example Collection<User> matches the
		// element type User.
		if (existing.getOptionalRawClass().filter(c -> c.isAssignableFrom(List.class)).isPresent()
				&& TypeTerms.resolveWildcards(existing.getTypeArguments()[0]).equals(
				TypeTerms.resolveWildcards(generated))) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a step of form <code>java.util.Arrays.asList(e1, e2, e3)</code>,
	 * where <code>e?</code> is generated from <code>generator</code>.
	 */
	@CallsUserCodeUnprotected
	private static Step buildAsList(TestTirBuilder builder, TypeDescriptor2 componentType, Supplier<Step> generator) {
		// The supplier is called exactly three times, so each list holds three separately
		// generated elements.
		TypeDescriptor2[] args = {componentType};
		return builder.invokeStatic(
				ArgumentFlags.of(
						asListMethod,
						TypeTerms.arraysType,
						args),
				builder.newArrayLiteral(
						componentType,
						Stream.generate(generator).limit(3).collect(Collectors.toList())));
	}

	/**
	 * Creates a saved entity and returns a step calling its ID accessor.
	 */
	@CallsUserCodeUnprotected
	private Step buildFromConstructor(
			ReplacementPair repository,
			TestTirBuilder builder,
			Step repositoryObject,
			ValueRequest entityValueRequest) {
		// The entity is built and saved through buildWrapped, and the ID accessor is then called
		// on the step that comes back, which may be the save call.
		Step generated = buildWrapped(repository, builder, repositoryObject, entityValueRequest);
		return builder.invokeInstance(repositoryInfo.getIdAccessor(), generated);
	}

	@CallsUserCodeUnprotected
	private Step buildWrapped(
			ReplacementPair repository,
			TestTirBuilder builder,
			Step repositoryObject,
			ValueRequest idValueRequest) {
		// Each generated entity uses a fresh offset.
		ValueRequest entityValueRequest = idValueRequest.withOffset(idCounter++);
		// The entity request targets the entity type, whatever type the request was built for.
		RankedMember result = context.getMemberProvider().findBestMember(
				repositoryInfo.getEntityType().toTypeTerm(),
				entityValueRequest).orElseThrow(() -> new BaseException(new ClassInstantiationMessage(repositoryInfo.getEntityType().getRawClassName())));
		BlockResult callResult = result.member;
		stubCalls(builder, callResult);
		builder.addHelper(callResult);
		return applySave(
				repository,
				builder,
				repositoryObject,
				callResult.getResult());
	}

	/**
	 * If the repository has a save method and the method under test is not a
	 * save method, saves <code>entity</code> and returns the save call when its
	 * return type accepts the entity type. Otherwise returns <code>entity</code>.
	 */
	@CallsUserCodeUnprotected
	private Step applySave(
			ReplacementPair repository,
			TestTirBuilder builder,
			Step repositoryObject,
			Step entity) {
		if (!repositoryInfo.getSaveMethod().isPresent()) {
			return entity;
		}

		ArgumentFlags params = repositoryInfo.getSaveMethod().get();
		// When the method under test is itself a save method, generated entities are passed on
		// unsaved.
		if (isSaveMethod(repository)) {
			return entity;
		}

		ActStep save = builder.invokeInstance(params, repositoryObject, entity);
		// The save call stands in for the entity only when its return type can hold the entity; a
		// save that returns void leaves the plain entity step as the value.
		return params.getReturnType().getOptionalRawClass()
				.filter(type -> type.isAssignableFrom(repositoryInfo.getEntityType().getRawClass()))
				.<Step>map(u -> save)
				.orElse(entity);
	}

	/**
	 * Whether the method under test is a save method.
	 */
	private static boolean isSaveMethod(ReplacementPair pair) {
		// The check looks only at the name prefix, so saveAll and saveAndFlush also count as save
		// methods.
		return pair.getOriginal().getName().startsWith("save");
	}

	/**
	 * Adds stubs for the given block result to the builder.
	 */
	private static void stubCalls(
			TestTirBuilder builder,
			BlockResult result) {
		// Every field the block reads is declared autowired, whatever its type and name.
		builder.findDependencies(result, (type, name) -> {
			return Collections.singletonList(Annotation2.autowired());
		});
	}
}
