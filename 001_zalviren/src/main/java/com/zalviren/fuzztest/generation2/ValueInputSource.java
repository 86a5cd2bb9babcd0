/*
 * Builds candidate tests for a parameter from the ranked values a CandidateProvider finds at a
 * fixed depth. generateInputs asks for values of the adjusted parameter, fails with a
 * class-instantiation message when there are none, and builds one test per candidate up to the
 * caller's limit before stripping dead steps. build is shared with ConstructorInputSource: it
 * places a value's helper block and final act in a test base, applies the attribute when one is
 * given, validates the test, and prepends a static mock for each class on the filtered call stack.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.assertion.generator.sanitize.DeadStepRemover;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Provides test inputs built from the values that a {@link CandidateProvider} finds for a
 * parameter.
 */
public class ValueInputSource implements TestInputSource {
  private ClassLoaderProvider classLoaderProvider;
  private final int depth;
  private final CandidateProvider candidateProvider;
  /**
   * Null until setAttribute is called; while it is null, build leaves the builder's strategy
   * untouched.
   */
  @Nullable private Attribute attribute;
  private final StackTraceFilter stackTraceFilter;

  public ValueInputSource(
      int depth,
      CandidateProvider candidateProvider,
      ClassLoaderProvider classLoaderProvider,
      ValueProvider valueProvider,
      FactoryMethodProvider classLoaderFunction,
      StackTraceFilter stackTraceFilter) {
    this.depth = depth;
    this.candidateProvider = candidateProvider;
    this.classLoaderProvider = classLoaderProvider;
    this.stackTraceFilter = stackTraceFilter;
  }

  /**
   * Fixes the depth at 5 and takes the candidate provider, class loader provider and stack trace
   * filter from the context.
   */
  public static ValueInputSource create(FuzzContext context) {
    return new ValueInputSource(
        5,
        context.getCandidateProvider(),
        context.getClassLoaderProvider(),
        context.getValueProvider(),
        // The context holds no FactoryMethodProvider (its resolver is the engine's TypeContext);
        // the constructor does not keep this argument.
        null,
        context.getStackTraceFilter());
  }

  @CallsUserCodeUnprotected
  static Tir build(
      ArgumentFlags parameter,
      RankedValue value,
      ClassLoaderProvider classLoaderProvider,
      @Nullable Attribute attribute,
      StackTraceFilter stackTraceFilter) {
    final BlockResult sources = value.value;
    final TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
    LifecycleHarness.applyTestBase(builder, parameter);
    builder.addHelper(sources);
    if (attribute != null) {
      builder.setStrategy(attribute);
    }

    // The value block's result must be an ActStep or this cast fails; it is retagged with the
    // parameter's flags so the test acts on that parameter.
    final ActStep action = (ActStep) sources.getResult();
    action.setFlags(parameter);

    final Tir tir = builder.act(action);
    // Validation runs before the mock steps are added, so it checks the test as built from the
    // value alone.
    tir.validate();

    // addReceiverSteps returns nothing; its steps are recorded through builders opened on this
    // same tir, which is then returned.
    addReceiverSteps(stackTraceFilter, parameter, tir, classLoaderProvider);

    return tir;
  }

  /** Appends a statement for each entry of the filtered call stack, walking it backwards. */
  private static void addReceiverSteps(
      StackTraceFilter stackTraceFilter,
      ArgumentFlags testParameter,
      Tir tir,
      ClassLoaderProvider classLoaderProvider) {
    final List<String> callStackWithoutEntryPoint =
        stackTraceFilter.describeExpression(testParameter.toTypeToken());
    // The iterator starts past the last element, so entries are visited last to first, each put at
    // the start of the test (a static mock of the named class). An empty call stack adds nothing.
    final ListIterator<String> iterator =
        callStackWithoutEntryPoint.listIterator(callStackWithoutEntryPoint.size());
    while (iterator.hasPrevious()) {
      final String previous = iterator.previous();
      // A new builder inserts each entry at the start, so for a stack [A, B, C] C goes in first,
      // then B, then A, and the test ends up starting A, B, C.
      final TestTirBuilder warmup = TestTirBuilder.createAtStart(classLoaderProvider, tir);
      warmup.recordStep(new MockClassTerm(classLoaderProvider.resolveType(previous)));
    }
  }

  @Override
  @CallsUserCodeUnprotected
  public List<Tir> generateInputs(ReplacementPair pair, int maxNumberOfCandidates) {
    final ArgumentFlags testParameter = pair.getOriginal();
    final ArgumentFlags parameter = pair.getAdjusted();

    // Values are looked up for the adjusted parameter, but each test is built for the original
    // one, whose class is also named in the error.
    final List<RankedValue> candidates = candidateProvider.findValuesAt(parameter, depth);

    if (candidates.isEmpty()) {
      throw new BaseException(
          new ClassInstantiationMessage(
              ClassName.fromClass(testParameter.getDefiningType().getRawClass())));
    }

    // Every candidate is eligible here, in the provider's order, until maxNumberOfCandidates is
    // reached.
    return candidates.stream()
        .limit(maxNumberOfCandidates)
        .map(
            candidate ->
                build(testParameter, candidate, classLoaderProvider, attribute, stackTraceFilter))
        .map(tir -> DeadStepRemover.create().transform(tir))
        .collect(Collectors.toList());
  }

  /**
   * Affects later generateInputs calls; the static build called by ConstructorInputSource is
   * passed null instead.
   */
  public final void setAttribute(@Nullable Attribute attribute) {
    this.attribute = attribute;
  }
}
