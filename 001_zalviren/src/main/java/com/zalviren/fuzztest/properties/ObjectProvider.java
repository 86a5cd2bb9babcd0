/*
 * Produces ranked candidate values (a BlockResult paired with a rank) for a requested type,
 * choosing the strategy by the type's shape. Mocked types, primitive and boxed types, String,
 * enums, Object, arrays, Optional, classes whose only constructor takes no arguments, and other
 * class types each take their own branch in resolveMembers. The best candidate is ranked at
 * maxDepth and weaker ones step down from there. Array elements and object fields are requested
 * again through fallbackProvider, which is this instance unless another provider was passed in, so
 * nested values recurse through the same dispatch. When class metadata or the class-under-test
 * loader is missing, no constructor or factory lookup is built, and any remaining class type gets
 * only a null terminal.
 */
package com.zalviren.fuzztest.properties;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.generators.MethodCandidateFinder;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.fuzztest.generators.mocks.ClassNameFinder;
import com.zalviren.fuzztest.rules.BuiltinRuleProvider;
import com.zalviren.fuzztest.stubs.TerminalFactory;
import com.zalviren.fuzztest.stubs.TypeChecks;
import com.zalviren.fuzztest.generators.RankedMethod;
import com.zalviren.fuzztest.ranking.CandidateRanker;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.utils.TirRewriter;
import com.zalviren.tir.TestTirBuilder;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * ObjectProvider provides ranked candidate values for requested types.
 */
public class ObjectProvider implements MemberProvider {

  private final Logger logger = LogSupport.getLogger(ObjectProvider.class);

  /**
   * Rank given to the strongest candidate of each branch; weaker alternatives are ranked maxDepth
   * - 1, maxDepth - 2 and so on, and mocks are ranked 50 above it.
   */
  private final int maxDepth;
  /**
   * When present, decides which types are answered with a mock instance, both in resolveMembers
   * and for classes without construction candidates.
   */
  @Nullable private final ExpressionPredicate fuzzConfig;
  /**
   * Resolves array elements and object fields; it is never null because the constructor
   * substitutes this instance.
   */
  private final MemberProvider fallbackProvider;
  /**
   * Both the Optional branch and the field-populating branch are skipped while this is null.
   */
  @Nullable private final CandidateProvider objectProviderFallback;
  @Nullable private final ValueProvider typeProvider;
  @Nullable private final ClassLoaderProvider classUnderTest;
  /**
   * Null whenever classUnderTest is null; it is used to resolve executables and load
   * implementation classes by name.
   */
  private final ClassLoader classLoader;
  private final boolean allowFactoryMethods;
  /**
   * Null when fallbackOnly is set, so it may only be used after that flag has been checked.
   */
  private final MethodCandidateFinder constructorProvider;
  private final FactoryMethodProvider factoryMethodProvider;
  /**
   * Null only when classInfo is null. It can still exist when classUnderTest is missing.
   */
  private final ClassNameFinder mockProvider;
  private final String packageName;
  /**
   * True when either classInfo or classUnderTest is missing; constructor and factory lookups are
   * then unavailable.
   */
  private final boolean fallbackOnly;
  /**
   * Wraps the placeholder step that provideArrayOf hands to each element request.
   */
  private final ResultFactory resultFactory;

  public ObjectProvider(
      int maxDepth,
      @Nullable ClassLoaderProvider classUnderTest,
      String packageName,
      @Nullable ClassInfoIndex classInfo,
      @Nullable ExpressionPredicate fuzzConfig,
      @Nullable CandidateProvider objectProviderFallback,
      @Nullable ValueProvider typeProvider,
      @Nullable MemberProvider fallbackProvider,
      boolean allowFactoryMethods,
      ResultFactory resultFactory) {
    // Computed first because the constructor and factory-method lookups below are created only
    // when it is false.
    this.fallbackOnly = classInfo == null || classUnderTest == null;

    this.maxDepth = maxDepth;
    this.fuzzConfig = fuzzConfig;
    this.objectProviderFallback = objectProviderFallback;
    this.typeProvider = typeProvider;

    // Falling back to this makes nested element and field requests recurse into this same
    // provider.
    this.fallbackProvider = fallbackProvider == null ? this : fallbackProvider;

    this.classUnderTest = classUnderTest;
    this.classLoader = classUnderTest != null ? classUnderTest.getClassLoader() : null;
    this.allowFactoryMethods = allowFactoryMethods;
    this.constructorProvider =
        this.fallbackOnly ? null : new MethodCandidateFinder(classInfo, classLoader);
    this.factoryMethodProvider =
        this.fallbackOnly ? null : new FactoryMethodProvider(packageName, classLoader, classInfo);
    this.mockProvider =
        classInfo == null
            ? null
            : new ClassNameFinder(classInfo, new CandidateRanker(), packageName);
    this.packageName = packageName;
    this.resultFactory = resultFactory;
  }

  /**
   * For a given class type find the appropriate function that creates a Step.
   *
   * @param clazz class type for which we want to create new Step.
   * @return stream of functions that create Step using TIR.
   */
  private Stream<Function<TestTirBuilder, Step>> getFunctionsForMethod(ClassTypeTerm clazz) {
    // Constructor and factory candidates for the class. When there are none, a mock is offered if
    // fuzzConfig allows it and factory methods are enabled; otherwise an immediate value of the
    // class is offered. When candidates exist but every one takes parameters, the filter below
    // leaves the stream empty and no immediate is added.
    List<RankedMethod> candidates = constructorProvider.find(clazz, packageName);
    if (candidates.isEmpty()) {
      // No candidates found
      if (fuzzConfig != null && allowFactoryMethods && fuzzConfig.test(clazz, true)) {
        return Stream.of(builder -> builder.mockClass(clazz));
      }
      return Stream.of(builder -> builder.immediate(clazz));
    }
    return candidates
        .stream()
        .filter(c -> c.method.getDescriptor().startsWith("()"))
        .map(
            candidate ->
                builder -> {
                  ArgumentFlags request;
                  // Resolved only when the function is applied, so a resolution failure is thrown
                  // inside provideObjectFromConstructors and that candidate is dropped there.
                  Executable constructor = candidate.method.resolve(classLoader);
                  if (candidate.method.isConstructor()) {
                    // A constructor call is resolved against the requested term itself, keeping
                    // its type arguments.
                    request = factoryMethodProvider.resolveCall(clazz, constructor);
                    assert request.getParameterTypes().length == 0
                        : "Expected default constructor";
                    return builder.construct(request);
                  }
                  else {
                    // A static factory is resolved against the type of its declaring class, which
                    // may differ from the requested term.
                    request =
                        factoryMethodProvider
                            .resolveCall(
                                factoryMethodProvider.forClass(constructor.getDeclaringClass()),
                                constructor)
                            .freeze();
                    assert request.getParameterTypes().length == 0
                        : "Expected factory method with no parameters";
                    return builder.invokeStatic(request);
                  }
                });
  }

  @Override
  public final List<RankedMember> resolveMembers(
      TypeDescriptor typeDescriptor, ValueRequest request) {
    // A mocked type yields exactly one candidate and skips every other branch.
    if (fuzzConfig != null && fuzzConfig.test(typeDescriptor, false)) {
      return Collections.singletonList(
          new RankedMember(
              BlockResult.ofStep(
                  new MockInstanceTerm(typeDescriptor)),
              maxDepth + 50,
              this));
    }

    // Wildcards are resolved first. A type without a raw class gives null, which matches none of
    // the class comparisons and ends in the array, ClassTypeTerm or empty branches.
    Class<?> rawClass = TypeTerms.resolveWildcards(typeDescriptor).getOptionalRawClass().orElse(null);
    // Primitive and boxed forms share one literal set. Each set passes to TerminalFactory together
    // with maxDepth, which turns the literals into ranked terminals.
    if (rawClass == byte.class || rawClass == Byte.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.byteType,
          new Byte[] {(byte) 'X', (byte) -1, Byte.MAX_VALUE, Byte.MIN_VALUE, (byte) 0},
          maxDepth,
          this);
    } else if (rawClass == char.class || rawClass == Character.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.charType,
          new Character[] {'A', 'Z', 'a', 'z', '1', '?', ' ', '\\', '\n'},
          maxDepth,
          this);
    } else if (rawClass == float.class || rawClass == Float.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.floatType,
          new Float[] {10f, 0.5f, -0.5f, Float.NaN},
          maxDepth,
          this);
    } else if (rawClass == double.class || rawClass == Double.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.doubleType,
          new Double[] {10d, 0.5d, -0.5d, Double.NaN},
          maxDepth,
          this);
    } else if (rawClass == int.class || rawClass == Integer.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.intType,
          new Integer[] {1, -1, Integer.MIN_VALUE, 0},
          maxDepth,
          this);
    } else if (rawClass == long.class || rawClass == Long.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.longType,
          new Long[] {1L, -1L, Long.MAX_VALUE, Long.MIN_VALUE, 0L},
          maxDepth,
          this);
    } else if (rawClass == short.class || rawClass == Short.class) {
      return TerminalFactory.createCandidates(
          TypeTerms.shortType,
          new Short[] {1, -1, Short.MAX_VALUE, Short.MIN_VALUE, 0},
          maxDepth,
          this);
    } else if (rawClass == boolean.class || rawClass == Boolean.class) {
      // Booleans get no candidates from this provider.
      return Collections.emptyList();
    } else if (rawClass == String.class) {
      // A label longer than one character is split by camel case and offered in place of "foo". A
      // one-character or missing label falls back to the fixed set.
      if (request.getLabel() != null && request.getLabel().length() > 1) {
        return TerminalFactory.createCandidates(
            TypeTerms.stringType,
            new String[] {StringHelper.splitCamelCase(request.getLabel()), "42", ""},
            maxDepth,
            this);
      } else {
        return TerminalFactory.createCandidates(
            TypeTerms.stringType, new String[] {"foo", "42", ""}, maxDepth, this);
      }
    } else if (rawClass != null && rawClass.isEnum()) {
      // Enums offer every constant, typed with the original descriptor rather than the raw class.
      return TerminalFactory.createCandidates(
          typeDescriptor, rawClass.getEnumConstants(), maxDepth, this);
    } else if (rawClass == Object.class) {
      // Object is answered with a String, ranked maxDepth, and the int 42, ranked maxDepth - 1, so
      // the string is preferred.
      List<RankedMember> result = new ArrayList<>();
      String stringValue = request.getLabel() != null && request.getLabel().length() > 1
          ? StringHelper.splitCamelCase(request.getLabel()) : "42";
      result.add(
          TerminalFactory.createCandidate(
              TypeTerms.stringType, stringValue, maxDepth, this, TerminalFactory.defaultScorer));
      result.add(
          TerminalFactory.createCandidate(
              TypeTerms.intType, 42, maxDepth - 1, this, TerminalFactory.defaultScorer));
      return result;
    } else if (TypeTerms.isArrayType(typeDescriptor)) {
      List<RankedMember> children = new ArrayList<>();
      // Element requests are cacheable, which keeps provideObjectFromConstructors from offering
      // null elements or a null terminal.
      ValueRequest childRequest = request.advance(-1).setCacheable(true).build();
      // Lengths are ranked 1, 0, 2, 3 from maxDepth downwards. Each length is scaled again in
      // provideArrayOf, so an int[] of length 2 holds 8 elements.
      children.add(new RankedMember(provideArrayOf(typeDescriptor, 1, childRequest), maxDepth, this));
      children.add(
          new RankedMember(provideArrayOf(typeDescriptor, 0, childRequest), maxDepth - 1, this));
      children.add(
          new RankedMember(provideArrayOf(typeDescriptor, 2, childRequest), maxDepth - 2, this));
      children.add(
          new RankedMember(provideArrayOf(typeDescriptor, 3, childRequest), maxDepth - 3, this));
      return children;
    } else if (rawClass == Optional.class && objectProviderFallback != null) {
      // The cast assumes every Optional descriptor reaching this branch is a ClassTypeTerm.
      return provideOptional((ClassTypeTerm) typeDescriptor, request);
    } else if (rawClass != null
        && TypeChecks.hasOnlyDefaultConstructor(rawClass)
        && !TypeTerms.isInterfaceOrAbstract(typeDescriptor)
        && objectProviderFallback != null
        && typeProvider != null) {
      // Only classes whose sole constructor takes no arguments, and which are neither interfaces
      // nor abstract, reach this branch. They get a single candidate built by assigning public
      // fields.
      assert typeDescriptor instanceof ClassTypeTerm
          : "Simple objects are represented by classes, we got " + typeDescriptor;
      return Collections.singletonList(
          new RankedMember(
              provideFromFields((ClassTypeTerm) typeDescriptor, request), maxDepth, this));
    } else if (typeDescriptor instanceof ClassTypeTerm) {
      return provideObjectFromConstructors((ClassTypeTerm) typeDescriptor, request);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Holds up to two candidates. Optional.of with a solved argument is ranked maxDepth when
   * TerminalFactory finds a value, and Optional.empty is ranked maxDepth - 1, so an empty optional
   * is used only when no value is available or the first choice fails.
   */
  private List<RankedMember> provideOptional(ClassTypeTerm classTypeTerm, ValueRequest request) {
    List<RankedMember> result = new ArrayList<>();
    // Try to get non-empty optional first
    TerminalFactory.solveForValue(
            classTypeTerm,
            NameAndDescriptor.create("of", "(Ljava/lang/Object;)Ljava/util/Optional;"),
            classTypeTerm.getTypeArguments(),
            request,
            classUnderTest,
            objectProviderFallback)
        .ifPresent(blockResult -> result.add(new RankedMember(blockResult, maxDepth, this)));
    // Get an empty optional as a backup plan
    TestTirBuilder builder = TestTirBuilder.create(classUnderTest);
    try {
      ActStep curr =
          builder.invokeStatic(
              ArgumentFlags.of(
                  Optional.class.getMethod("empty"),
                  classTypeTerm,
                  classTypeTerm.getTypeArguments()));
      result.add(new RankedMember(builder.buildBlockResult(curr), maxDepth - 1, this));
    } catch (NoSuchMethodException ex) {
      // This shouldn't happen
    }
    return result;
  }

  private List<RankedMember> provideObjectFromConstructors(
      ClassTypeTerm term, ValueRequest request) {
    // No construction lookup exists here, so the result is a single null terminal ranked maxDepth.
    if (fallbackOnly) {
      assert !TypeTerms.isPrimitive(term)
          : "Fallback object provider isn't configured to provide non-trivial types";
      return Collections.singletonList(
          TerminalFactory.createCandidate(
              term, null, maxDepth, this, TerminalFactory.defaultScorer));
    }
    List<Function<TestTirBuilder, Step>> functions;
    // Void and types handled by the built-in rule factories get no construction functions. They
    // end up with only the null terminal, or with nothing when the request is cacheable.
    if (term.equals(TypeTerms.voidType) || BuiltinRuleProvider.ruleFactories.containsKey(term.getRawClass())) {
      functions = Collections.emptyList();
    } else if (TypeTerms.isInterfaceOrAbstract(term)) {
      // Trivial (JDK) types are resolved by the factory method provider, others by the mock
      // provider
      List<String> classNames =
          ReflectionUtils.isJdkClass(term.getRawClass().getName())
              ? null
              : mockProvider.findClassNames(term.getRawClass(), 15);
      // A non-JDK abstract type with no known implementations falls back to an immediate value of
      // the abstract type itself.
      if (classNames != null && classNames.isEmpty()) {
        functions = Collections.singletonList(builder -> builder.immediate(term));
      } else {
        Stream<ClassTypeTerm> implementations =
            classNames == null
                ? factoryMethodProvider.forClassType(term)
                : classNames
                    .stream()
                    .map(
                        className -> {
                          try {
                            // Loaded without initialization so static initializers do not run.
                            // Classes that fail to load or link become null and are filtered out.
                            return Class.forName(className, false, classLoader);
                          } catch (ClassNotFoundException
                              | NoClassDefFoundError
                              | ExceptionInInitializerError e) {
                            return null;
                          }
                        })
                    .filter(Objects::nonNull)
                    .map(factoryMethodProvider::forClass);
        // Abstract implementations are skipped, and each concrete one contributes its
        // zero-argument constructor or factory functions.
        functions =
            implementations
                .filter(type -> !TypeTerms.isInterfaceOrAbstract(type))
                .flatMap(this::getFunctionsForMethod)
                .collect(Collectors.toList());
      }
    } else {
      functions = getFunctionsForMethod(term).collect(Collectors.toList());
    }
    List<BlockResult> constructorCalls =
        functions
            .stream()
            .map(
                functionFactory -> {
                  try {
                    // Each function gets a fresh builder, so one candidate's steps never leak into
                    // another's.
                    TestTirBuilder stepBuilder = TestTirBuilder.create(classUnderTest);
                    Step miniBlock = functionFactory.apply(stepBuilder);
                    if (miniBlock == null) {
                      return null;
                    }
                    // Throwing here funnels into the catch below, where the error propagates only
                    // if its message is a LimitationMessage; otherwise this candidate is dropped.
                    if (request.getCacheable()
                        && miniBlock instanceof ImmediateExpression
                        && ((ImmediateExpression) miniBlock).isNull()) {
                      // A cacheable request must not be satisfied by a null value
                      throw new BaseException(
                          new NoSuitableConstructorMessage(
                              ClassName.fromClass(term.getRawClass())));
                    }
                    List<Step> blocks = stepBuilder.getSteps();
                    // A function that recorded no steps in its builder is dropped.
                    if (blocks.isEmpty()) {
                      return null;
                    }
                    return new BlockResult(blocks, miniBlock);
                  } catch (BaseException ex) {
                    // Limitation errors stop the whole resolution. Any other failure drops only
                    // this candidate.
                    if (ex.getBaseMessage() instanceof LimitationMessage) {
                      throw ex;
                    }
                    return null;
                  } catch (Exception ex) {
                    // Skip functions that fail and continue with the others
                    return null;
                  }
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    // Ranks follow function order. For example, three surviving blocks get maxDepth, maxDepth - 1
    // and maxDepth - 2, and the null terminal then takes maxDepth - 3.
    int counter = maxDepth;
    List<RankedMember> result = new ArrayList<>();
    for (BlockResult block : constructorCalls) {
      result.add(new RankedMember(block, counter--, this));
    }
    // Non-cacheable requests always end with a null terminal ranked below every construction.
    if (!request.getCacheable()) {
      // Add a null terminal as the lowest ranked candidate
      result.add(
          TerminalFactory.createCandidate(term, null, counter, this, TerminalFactory.defaultScorer));
    }
    return result;
  }

  // Build a step which returns a newly allocated array of arrayType
  private BlockResult provideArrayOf(TypeDescriptor2 arrayType, int length, ValueRequest request) {
    // The cast requires an ArrayTypeTerm, which the array branch of resolveMembers guarantees.
    TypeDescriptor2 elementType = ((ArrayTypeTerm) arrayType).getComponentType();
    // The requested length is multiplied by 8 for byte elements, by 4 for other primitives and by
    // 1 for references. A byte[] of length 2 therefore has 16 elements, and a String[] of length 3
    // has 3. Length 0 yields an empty literal.
    int actualLength =
        length
            * (!elementType.equals(TypeTerms.byteType)
                ? (TypeTerms.isPrimitive(elementType) ? 4 : 1)
                : 8);
    TestTirBuilder builder = TestTirBuilder.create(classUnderTest);
    // Placeholder value handed to every element request
    Step immediate = new ImmediateExpression(TypeTerms.stringType, "pseudoStepForArray");
    List<Step> elements = new ArrayList<>();
    for (int i = 0; i < actualLength; i++) {
      ValueRequest childRequest =
          request
              .advance(0)
              .setValue(resultFactory.wrap(immediate))
              .setOffset(2)
              .build();
      // Each element takes the single best member from fallbackProvider, so recursion through this
      // provider applies the same ranking rules to the component type.
      Optional<RankedMember> instance = fallbackProvider.findBestMember(elementType, childRequest);
      assert instance.isPresent()
          : "ObjectProviderResult expected to be present for " + arrayType;
      // The element's graph is rewritten before use. Its result becomes the element, and the whole
      // block is added as a helper so its setup steps are part of the array's block.
      BlockResult block =
          TirRewriter.rewriteGraph(
              instance.get().member, classUnderTest, new TirRewriter.Rewriter(), false);
      elements.add(block.getResult());
      builder.addHelper(block);
    }
    return builder.buildBlockResult(builder.newArrayLiteral(elementType, elements));
  }

  private BlockResult provideFromFields(ClassTypeTerm owner, ValueRequest request) {
    TestTirBuilder builder = TestTirBuilder.create(classUnderTest);
    // The "()V" descriptor selects the no-argument constructor that resolveMembers checked for.
    ActStep ctor = builder.construct(owner, "()V");
    // Fields are handled in the sorted order returned by ReflectionUtils, which fixes the order of
    // the generated assignments.
    List<Field> publicFieldsSorted = ReflectionUtils.getPublicFieldsSorted(owner.getRawClass());
    // Populate every non-final, non-static field with its first candidate
    for (Field field : publicFieldsSorted) {
      // Final and static fields are left untouched. A field with no candidate keeps whatever value
      // the constructor gave it.
      if (!Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
        TypeChecks.candidatesForField(
                field, ctor, typeProvider, fallbackProvider, request)
            .stream()
            .findFirst()
            .ifPresent(
                candidate -> {
                  BlockResult blockResult = candidate.member;
                  // The value's helper steps are added before the assignment that reads its
                  // result.
                  builder.addHelper(blockResult);
                  builder.fieldPut(field, ctor, blockResult.getResult());
                });
      }
    }
    // The built block's result is the constructed instance, with all assignments recorded before
    // it.
    return builder.buildBlockResult(ctor);
  }
}
