/*
 * Generates round-trip tests for an encoder/decoder pair: each test feeds a generated input to the
 * encoder, passes the encoder's result to the decoder, and asserts the decoded value equals the
 * original argument. The generator serves as its own assertion adder, so its tests get that
 * equality check instead of observed-member assertions. generate orders the two methods, builds
 * encoder inputs from an input source, appends the decoder call to each, and hands the tests to a
 * refinement loop, while generateDefault builds one skeleton test with default arguments. The
 * pairing data given at construction decides which method is the encoder.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.engine.MethodTimer;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.executable.MethodCallBuilder;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Tests that if you encode to a data type and decode it back, that the result is equal to what you
 * started with.
 */
public class RoundTripGenerator extends AbstractEqualityGenerator implements AssertionAdder {
  private static final Logger logger = LogSupport.getLogger(RoundTripGenerator.class);

  /**
   * Answers whether a method is an encoder (hasKeyFor) or a decoder (hasValueFor); splitPair
   * depends on it to order the two methods.
   */
  private final SpringTestAnnotations pairs;

  public RoundTripGenerator(
      MethodGroup methodGroup,
      Class<?> limitationType,
      FuzzSession session,
      SpringTestAnnotations pairs) {
    super(methodGroup, limitationType, session);
    this.pairs = pairs;
  }

  @Override
  protected final AssertionAdder createAssertionAdder() {
    return this;
  }

  /**
   * Copies the given test and asserts that the argument of the first act equals the result of the
   * last one.
   */
  @Override
  public Tir addAssertions(
      Tir tir, @Nullable MemberProvider assertionProvider, @Nullable SpringProxy springProxy) {
    // Rebuilds the test from a copy of its steps (its attribute kept), then adds one equality
    // assertion.
    final TestTirBuilder assertions = TestTirBuilder.createAtEnd(
        tir.getTypeFactory(), tir.withSteps(tir.getStepList().getSteps()));

    // The first act is the encoder call, so its first argument is the value fed in; the last act
    // is the decoder call, whose result must match it.
    final Step comparisonSource = tir.getActStep().getArguments().get(0);
    final ActStep actAction = tir.getLastActStep();

    // Array-typed inputs use the assertEquals overload with a trailing false argument, while other
    // types use the plain overload.
    if (TypeTerms.isArrayType(comparisonSource.getType())) {
      assertions.assertEquals(comparisonSource, actAction, "Round-trip encoding should produce equal values", false);
    } else {
      assertions.assertEquals(comparisonSource, actAction, "Round-trip encoding should produce equal values");
    }

    // Re-acts the original act steps on the builder that holds the new assertion, producing the
    // returned test.
    return assertions.actAll(tir.getActSteps());
  }

  @Override
  public final Pair<FuzzContext, Attribute> prepare(
      List<ArgumentFlags> methods) {
    // As in AbstractArrangeGenerator, the engine is scoped to the package of the first method's
    // class with aggressive mode on, and the tests get an empty attribute.
    final ClassTypeTerm classScope = methods.get(0).getDefiningType();
    final FuzzTestEngine.Builder builder =
        newEngine(classScope.getRawClass().getPackage().getName(), classScope.getRawClass())
            .enableAggressiveMode(true);
    return Pair.of(builder.build(), new EmptyAttribute());
  }

  /** Orders the two given methods as (encoder, decoder). */
  private Pair<ArgumentFlags, ArgumentFlags> splitPair(
      List<ArgumentFlags> methods) {
    // The list must hold exactly two methods, one encoder and one decoder; given [decode, encode],
    // the result is (encode, decode).
    assert methods.size() == 2 : String.format("Expected exactly 2 methods but got %d", methods.size());
    assert methods.stream().anyMatch(pairs::hasKeyFor)
        : "Expected one of the methods to be an encoder";
    assert methods.stream().anyMatch(pairs::hasValueFor)
        : "Expected one of the methods to be a decoder";
    final Pair<ArgumentFlags, ArgumentFlags> result;
    if (pairs.hasKeyFor(methods.get(0))) {
      result = Pair.of(methods.get(0), methods.get(1));
    } else {
      result = Pair.of(methods.get(1), methods.get(0));
    }
    assert pairs.hasKeyFor(result.first) : "Expected the first method to be an encoder";
    assert pairs.hasValueFor(result.second) : "Expected the second method to be a decoder";
    return result;
  }

  @Override
  final List<Tir> generate(
      List<ArgumentFlags> methods, FuzzContext context, Attribute source) {
    final Pair<ArgumentFlags, ArgumentFlags> pair = splitPair(methods);
    final ArgumentFlags encode = pair.first;
    final ArgumentFlags decode = pair.second;

    // The constructor-based source is used only for static encoders, and only in strict mode.
    final boolean supportsCodec = strictMode && encode.isStatic();

    // InterfaceMethodResolver wraps whichever source is chosen, searching at depth 5, the same
    // depth both inner sources use here.
    final TestInputSource inputSource =
        new InterfaceMethodResolver(
            supportsCodec
                ? new ConstructorInputSource(
                    typeFactory,
                    context.getStackTraceFilter(),
                    5,
                    context.getCandidateProvider(),
                    new MethodCallBuilder(
                        typeFactory, context.getMemberProvider(), classInfoIndex, 0))
                : ValueInputSource.create(context),
            typeFactory,
            context.getMemberProvider(),
            5);

    List<Tir> generated;
    // The timing segment covers both input generation and the appending of decoder calls, because
    // the stream is collected inside the try block.
    try (SegmentScope ignore = new SegmentScope(MethodTimer.getOrCreate("RoundTripGenerator.generateInputs(..)"))) {
      // Integer.MAX_VALUE requests every candidate, so only the input source limits how many
      // inputs come back.
      generated =
          inputSource
              .generateInputs(ReplacementPair.of(encode, overrideType()), Integer.MAX_VALUE)
              .stream()
              .map(
                  tir -> {
                    // copy the encoding test and pass its result to the decoder
                    final TestTirBuilder builder = TestTirBuilder.createAtEnd(
                        typeFactory, tir.withSteps(tir.getStepList().getSteps()));
                    final ActStep step = tir.getActStep();
                    final ActStep end;
                    // A static decoder takes the encoder's result as its argument; an instance
                    // decoder is called on the encoder's receiver, so both calls share one object.
                    if (decode.isStatic()) {
                      end = builder.invokeStatic(decode, step);
                    } else {
                      end = builder.invokeInstance(decode, step.getReceiver(), step);
                    }
                    // The decoder's result is marked used, since addAssertions later compares it
                    // with the encoder's input.
                    end.markUsed();
                    return builder.actAll(Arrays.asList(step, end));
                  })
              .collect(Collectors.toList());
    }

    // Refinement is keyed to the encoder and runs over the generated tests for the configured
    // number of fuzzing iterations.
    final RefinementLoop cycle = new RefinementLoop(settings, context, encode, getDiagnosticSink());

    return cycle.refine(generated, settings.getFuzzingIterations(), false);
  }

  @Override
  final List<Tir> generateDefault(List<ArgumentFlags> methods) {
    final Pair<ArgumentFlags, ArgumentFlags> pair = splitPair(methods);
    final ArgumentFlags encode = pair.first;
    final ArgumentFlags decode = pair.second;

    final TestCaseBuilder builder = new TestCaseBuilder(typeFactory);
    // Both calls use this one receiver, and the decoder's single argument is the variable that
    // holds the encoder's result.
    final Step receiver = builder.createReceiver(encode);
    final ActStep result = builder.createStep(encode, receiver, builder.createArguments(encode));
    final Step defaultReceiver = builder.addStatement(result);
    final ActStep defaultResult =
        builder.createStep(decode, receiver, Collections.singletonList(defaultReceiver));
    builder.addStatement(defaultResult);
    return Collections.singletonList(builder.build());
  }

  @Override
  public final String getKind() {
    return "EnD";
  }
}
