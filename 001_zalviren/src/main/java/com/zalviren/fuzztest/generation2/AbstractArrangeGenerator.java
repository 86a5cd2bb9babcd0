package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.ArrangeThrowsMessage;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.members.ObservedMemberAssertions;
import com.zalviren.fuzztest.generators.MethodCandidateFinder;
import com.zalviren.fuzztest.generators.RankedMethod;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A base class for generators whose tests require an arrangement for their input data.
 */
public abstract class AbstractArrangeGenerator extends AbstractEqualityGenerator {
  private static final Logger logger = LogSupport.getLogger(ConstructorTestGenerator.class);
  /**
   * Field initializers run after the super constructor returns, so the inherited resolver and
   * classLoader are already set when this finder is built.
   */
  private final MethodCandidateFinder candidateFinder =
      new MethodCandidateFinder(classInfoIndex, typeFactory.getClassLoader());

  AbstractArrangeGenerator(
      MethodGroup methodGroup, @Nullable Class<?> limitationType, FuzzSession session) {
    super(methodGroup, limitationType, session);
  }

  @Override
  protected final AssertionAdder createAssertionAdder() {
    return new ObservedMemberAssertions(
        methodGroup, settings, typeFactory.getClassLoader(), classInfoIndex);
  }

  /**
   * Creates a {@link FuzzTestEngine} for the package of the given class, with the options that all
   * generators have in common.
   */
  protected final FuzzTestEngine createEngine(ClassTypeTerm classScope) {
    // The engine is scoped to the package of the class under test. Strict mode is always on.
    return newEngine(classScope.getRawClass().getPackage().getName(), classScope.getRawClass())
        .enableAggressiveMode(true)
        .build();
  }

  /** The engine of the class of the first method; the tests get no attribute. */
  @Override
  final Pair<FuzzContext, Attribute> prepare(List<ArgumentFlags> flags) {
    return Pair.of(createEngine(flags.get(0).getDefiningType()), new EmptyAttribute());
  }

  /** One skeleton test calling each method on a default receiver. */
  @Override
  final List<Tir> generateDefault(List<ArgumentFlags> flags) {
    final TestCaseBuilder builder = new TestCaseBuilder(typeFactory);
    for (ArgumentFlags method : flags) {
      builder.createStatement(method, builder.createReceiver(method));
    }
    return Collections.singletonList(builder.build());
  }

  /**
   * Builds a test from the given arrangement and checks it. Throws an exception if the object
   * creating steps cannot be constructed.
   *
   * @param limitationName the original limitation name to be reported to the user
   */
  static Tir arrangeConstructor(
      FuzzContext context, String limitationName, BlockResult arrangement) {
    // The arrangement's step must be an ActStep; any other step type fails here with a
    // ClassCastException.
    final ActStep act = (ActStep) arrangement.getResult();

    final TestTirBuilder builder = TestTirBuilder.create(context.getClassLoaderProvider());
    // Sanitizing uses the act's flags and runs before the arrangement is added to the builder.
    LifecycleHarness.applyTestBase(builder, act.getMethod());
    builder.addHelper(arrangement);
    final Tir constructor = builder.act(act);

    try {
      context.verifyTir(constructor);
    } catch (BaseException e) {
      // When the failure carries a non-limitation message, the innermost cause of its cause chain is
      // reported. This may be null if the message has no cause.
      final BaseMessage message = e.getBaseMessage();
      if (message != null && !(message instanceof LimitationMessage)) {
        Throwable cause = message.getCause();
        while (cause != null && cause.getCause() != null) {
          cause = cause.getCause();
        }
        throw new BaseException(new ArrangeThrowsMessage(limitationName, cause));
      }
      if (e.getBaseMessage() instanceof LimitationMessage) {
        throw e;
      }

      // Unwraps nested BaseExceptions. It stops at the first cause that is not a BaseException, at
      // the end of the chain, or at a self-referencing cause.
      Throwable cause = e;
      while (cause.getCause() != null && cause.getCause() != cause && cause instanceof BaseException) {
        cause = cause.getCause();
      }

      new StringBuilder("Can't create an object using constructor: ")
          .append(limitationName)
          .append(". Constructing steps throw an exception");
      throw new BaseException(new ArrangeThrowsMessage(limitationName, cause));
    }

    return constructor;
  }

  /**
   * Returns the first method, in the finder's order, declared by exactly the scope class;
   * otherwise returns empty.
   */
  Optional<RankedMethod> findMethod(List<RankedMethod> found, ClassTypeTerm klass) {
    return found.stream()
        .filter(m -> m.method.className.equals(klass.getRawClass().getName()))
        .findFirst();
  }

  protected final List<ArgumentFlags> resolveCandidates(
      List<ArgumentFlags> candidates, ClassTypeTerm classScope) {

    // If any candidate is already resolved (callable without an object: static or a constructor),
    // all resolved ones are returned as they are and no lookup is made.
    final List<ArgumentFlags> onlyResolved = candidates.stream()
        .filter(flags -> flags.isStatic() || flags.isConstructor()).collect(Collectors.toList());
    if (!onlyResolved.isEmpty()) {
      return onlyResolved;
    }

    final String packageName = classScope.getRawClass().getPackage().getName();
    final List<RankedMethod> found = candidateFinder.find(classScope, packageName);

    // Callers get an empty list, not an exception, when nothing can be found.
    if (found.isEmpty()) {
      return Collections.emptyList();
    }

    // A method declared by the scope class itself is preferred. Otherwise the first one the finder
    // returned is used.
    Optional<RankedMethod> match = findMethod(found, classScope);
    if (!match.isPresent()) {
      match = Optional.of(found.get(0));
    }

    // The flags are built for the class that declares the matched method, which may differ from
    // classScope.
    final ClassLoader classLoader = typeFactory.getClassLoader();
    final ClassTypeTerm klass = new ClassTypeTerm(match.get().method.getClass(classLoader));
    final ArgumentFlags effective =
        ArgumentFlags.of(match.get().method.resolve(classLoader), klass);
    return Collections.singletonList(effective);
  }

  /**
   * Helper to find a {@link RankedFunction} for the executable of the given {@link ArgumentFlags}.
   */
  protected static Optional<RankedFunction> findFunction(
      ArgumentFlags flags, FuzzContext context, ClassTypeTerm classScope) {
    // The request has depth 5 and is owned by the executable's signature. An empty result is
    // returned as is, so callers must handle absence.
    Optional<RankedFunction> function =
        context
            .getCandidateProvider()
            .findBestFunction(
                flags,
                ObjectRequest.builder(5, classScope)
                    .setOwner(MethodSignature.fromExecutable(flags.getExecutable()))
                    .build());
    if (!function.isPresent()) {
      MethodSignature.fromExecutable(flags.getExecutable());
    }
    return function;
  }

  /**
   * Helper to find a {@link RankedValue} for the executable of the given {@link ArgumentFlags}.
   * Throws an exception if none is found.
   */
  protected static RankedValue findValue(
      ArgumentFlags flags, FuzzContext context, ClassTypeTerm classScope) {
    // Same request as findFunction. An absent value becomes a ClassInstantiationMessage naming the
    // scope type.
    Optional<RankedValue> value =
        context
            .getCandidateProvider()
            .findBestValue(
                flags,
                ObjectRequest.builder(5, classScope)
                    .setOwner(MethodSignature.fromExecutable(flags.getExecutable()))
                    .build());
    if (!value.isPresent()) {
      throw new BaseException(new ClassInstantiationMessage(ClassName.fromClass(classScope.getRawClass())));
    }
    return value.get();
  }

  /**
   * Calls each method on the object the test's last act made (default arguments), keeping each
   * call the context accepts.
   */
  protected final Tir arrangeCalls(
      Tir tir, List<ArgumentFlags> methods, FuzzContext context, String limitationName) {
    Tir result = tir;
    for (ArgumentFlags method : methods) {
      final TestCaseBuilder call = new TestCaseBuilder(typeFactory);
      result = extendWithStep(
          call.getTestBuilder().buildBlockResult(
              call.createStep(method, tir.getLastActStep(), call.createArguments(method))),
          limitationName, result, context);
    }
    return result;
  }

  /**
   * Adds a method action to an existing test intermediate representation to produce a new one.
   * Returns the original one if the context does not accept the extended one.
   */
  protected static Tir extendWithStep(
      BlockResult action, String limitationName, Tir tir, FuzzContext context) {
    // The builder works on a copy of the test's step list, so tir itself stays as it is.
    final TestTirBuilder builder = TestTirBuilder.createAtEnd(
        context.getClassLoaderProvider(), tir.withSteps(tir.getStepList().getSteps()));
    builder.addHelper(action);
    // The acts are copied into a new list, so tir's own act list is not changed. The new action
    // runs after all existing acts.
    final ArrayList<ActStep> steps = new ArrayList<>(tir.getActSteps());
    steps.add((ActStep) action.getResult());
    final Tir extended = builder.actAll(steps);

    // The extended test is kept only if the context accepts it; otherwise the unchanged input tir
    // is returned.
    if (context.canFuzz(extended)) {
      return extended;
    }

    final TestTirBuilder assertions = TestTirBuilder.createAtEnd(
        context.getClassLoaderProvider(), tir.withSteps(tir.getStepList().getSteps()));
    assertions.addHelper(action);
    return tir;
  }

}
