/*
 * Builds test cases for a type's equals and hashCode: comparisons with null, with a String of
 * another type, with the same object, and with other instances. On the fuzzing path, prepare
 * creates a FuzzContext scoped to the type. Then generate runs buildValues, which executes each
 * candidate TIR through evaluate and appends assertions that match the observed outcome. The pairs
 * of separate instances come from a RefinementLoop driven by a TirEvaluator that each fixed case
 * first feeds with coverage. generateDefault instead builds five fixed cases whose assertions are
 * written without running anything.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.building.TestCaseBuilder;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.engine.MethodTimer;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.coverage.TirEvaluator;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.EmptyAttribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Generates test cases for the equals / hashCode contract of a type: comparisons against null,
 * an object of a different type, the object itself and other instances of the same type.
 */
public class EqualsHashCodeGenerator extends AbstractEqualityGenerator {
  private static final Logger LOG = LogSupport.getLogger(EqualsHashCodeGenerator.class);
  /**
   * Time limit for each run of a TIR in evaluate, which covers both the equals check and the later
   * hashCode check.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(2L);

  public EqualsHashCodeGenerator(
      MethodGroup sut, @Nullable Class<?> outputType, FuzzSession fuzzSettings) {
    super(sut, outputType, fuzzSettings);
  }

  /**
   * Runs the whole TIR once and returns its execution result. Every call builds a fresh helper
   * factory and an invocation helper whose class filter is limited to the class that defines the
   * MUT type.
   */
  private static com.zalviren.tir.executor.ExecutionResult evaluate(Tir tir) {
    InvocationHelper.DefaultHelperFactory invocationHelperFactory =
        new InvocationHelper.DefaultHelperFactory();
    InvocationHelper invocationHelper =
        invocationHelperFactory.createHelper(
            tir.getClassInfo(),
            tir.getDiAttribute(),
            tir.getMutType().getDefiningType(),
            new SingleClassFilter(tir.getMutType().getDefiningType().getRawClass()));
    // The limit is passed in milliseconds, so the two-second TIMEOUT gives 2000; -1 runs all the
    // steps of the block.
    return TirExecutor.executeWithTimeout(
        tir,
        -1,
        invocationHelper,
        true,
        false,
        false,
        false,
        TIMEOUT.toMillis());
  }

  @Override
  protected final AssertionAdder createAssertionAdder() {
    // Returns each TIR unchanged, because this generator's assertions are already added by
    // evaluateEquals and checkHashCodeStep while the TIRs are built.
    return (tir, testBuilder, instanceStep) -> tir;
  }

  @Override
  public final Pair<FuzzContext, Attribute> prepare(List<ArgumentFlags> typeArguments) {
    // Only the first type argument is read. The engine is scoped to that class's package, records
    // only that class, and tracks coverage only when the session's sandbox is not disabled.
    ClassTypeTerm type = typeArguments.get(0).getDefiningType();
    FuzzContext fuzzContext =
        newEngine(type.getRawClass().getPackage().getName(), type.getRawClass())
            .setRecordingFilterSupplier(() -> new SingleClassFilter(type.getRawClass()))
            .setTrackCoverage(!session.isSandboxDisabled())
            .setRecordingEnabled(true)
            .build();
    return Pair.of(fuzzContext, new EmptyAttribute());
  }

  @Override
  final List<Tir> generate(
      List<ArgumentFlags> typeArguments, FuzzContext fuzzContext, Attribute context) {
    // Times the whole generation, including the refinement loop, under one named timer.
    try (SegmentScope ignored = new SegmentScope(MethodTimer.getOrCreate("EqualsHashCodeGenerator.generate(..)"))) {
      return buildValues(typeArguments, fuzzContext);
    }
  }

  private List<Tir> buildValues(List<ArgumentFlags> typeArguments, FuzzContext fuzzContext) {
    ArgumentFlags typeArgument = typeArguments.get(0);
    ClassTypeTerm type = typeArgument.getDefiningType();
    // All the cases below invoke this one equals(Object) method handle.
    ArgumentFlags equals = findObjectMethod(type, NameAndDescriptor.EQUALS.name, Object.class);
    List<Tir> equalityTirs = new ArrayList<>();
    // One evaluator is shared: enableCoverage feeds it after each fixed case, and
    // buildSymmetricValues later hands it to the RefinementLoop.
    TirEvaluator evaluate = TirEvaluator.create(typeArgument.isStatic(), typeArgument);

    // Null case: a resolved receiver is compared with a null literal typed as the raw class. Only
    // the equals result is asserted, since evaluateEquals never checks hash codes.
    TestTirBuilder nullBuilder = TestTirBuilder.create(fuzzContext.getClassLoaderProvider());
    LifecycleHarness.applyTestBase(nullBuilder, equals);
    Step nullReceiver = createArgument(type, fuzzContext, nullBuilder);
    Tir nullTir =
        callEquals(
            equals,
            nullBuilder,
            nullReceiver,
            nullBuilder.immediate(type.getRawClass(), null));
    evaluateEquals(nullTir, "null");
    equalityTirs.add(nullTir);
    enableCoverage(evaluate);

    TestTirBuilder otherTypeBuilder = TestTirBuilder.create(fuzzContext.getClassLoaderProvider());
    LifecycleHarness.applyTestBase(otherTypeBuilder, equals);
    // Other-type case: the argument is a String literal naming the type, for example "Different
    // type to Point" for a class Point.
    Tir otherTypeTir =
        callEquals(
            equals,
            otherTypeBuilder,
            createArgument(type, fuzzContext, otherTypeBuilder),
            otherTypeBuilder.immediate(
                "Different type to " + type.getRawClass().getSimpleName()));
    evaluateEquals(otherTypeTir, "one of a different type");
    equalityTirs.add(otherTypeTir);
    enableCoverage(evaluate);

    TestTirBuilder itselfBuilder = TestTirBuilder.create(fuzzContext.getClassLoaderProvider());
    LifecycleHarness.applyTestBase(itselfBuilder, equals);
    // Itself case: the same step is passed as receiver and argument, and checkEqualsStep adds
    // hash-code assertions when equals returned true.
    Step first = createArgument(type, fuzzContext, itselfBuilder);
    Tir itselfTir = callEquals(equals, itselfBuilder, first, first);
    checkEqualsStep(type, itselfTir, "itself");
    equalityTirs.add(itselfTir);
    enableCoverage(evaluate);

    // A BaseException here, such as createArgument finding no non-null instance, drops only the
    // two-instance cases. The same failure in the three cases above propagates to the caller.
    try {
      equalityTirs.addAll(buildSymmetricValues(type, equals, fuzzContext, evaluate));
    } catch (BaseException exception) {
      // Skip the cases on two instances if they cannot be built
    }
    return equalityTirs;
  }

  /**
   * Wraps the reflected method found on the raw class by name and parameter classes. The empty
   * descriptor array binds no method type parameters.
   */
  private static ArgumentFlags findObjectMethod(
      ClassTypeTerm type, String methodName, Class<?>... argClasses) {
    return ArgumentFlags.of(
        TypeHelper.findMethod(type.getRawClass(), methodName, argClasses),
        type,
        new TypeDescriptor2[0]);
  }

  /**
   * Adds the current global edge path counters to the evaluator as the result of a successful run.
   * These are the edges reached by the cases executed so far.
   */
  private static void enableCoverage(TirEvaluator evaluator) {
    evaluator.record(
        new ExecutionResult(EdgeCoverageRuntime.getPathCounters(), true, false));
  }

  private List<Tir> buildSymmetricValues(
      ClassTypeTerm type, ArgumentFlags equals, FuzzContext fuzzContext, TirEvaluator evaluate) {
    // Seeds refinement with one TIR that compares two separately resolved instances of the type.
    TestTirBuilder builder = TestTirBuilder.create(fuzzContext.getClassLoaderProvider());
    LifecycleHarness.applyTestBase(builder, equals);
    Tir tir =
        callEquals(equals, builder, createArgument(type, fuzzContext, builder),
            createArgument(type, fuzzContext, builder));
    RefinementLoop refinementLoop =
        new RefinementLoop(settings, fuzzContext, tir.getMutType(), evaluate, getDiagnosticSink());
    List<Tir> symmetricTirs;
    try (SegmentScope ignored = new SegmentScope(MethodTimer.getOrCreate("EqualsHashCodeGenerator.generate(..)"))) {
      // The loop starts from the single seed and runs for the configured fuzzing iterations with
      // the shared evaluator. Every TIR it returns then goes through makeAnother.
      symmetricTirs =
          refinementLoop.refine(
              Collections.singletonList(tir),
              settings.getFuzzingIterations(),
              false);
    }
    return symmetricTirs.stream().map(this::makeAnother).collect(Collectors.toList());
  }

  private static Tir callEquals(
      ArgumentFlags equals, TestTirBuilder builder, Step expected, Step actual) {
    // The first step is the receiver and the second the argument, so the test calls
    // expected.equals(actual), and this invocation becomes the TIR's act step.
    return builder.act(builder.invokeInstance(equals, expected, actual));
  }

  private static Step createArgument(
      ClassTypeTerm type, FuzzContext fuzzContext, TestTirBuilder builder) {
    // Requests exact instances of the type. Candidates whose result is a null literal are dropped,
    // because a null receiver would only throw. The highest-ranked remaining member wins; if none
    // remain, a BaseException naming the class is thrown.
    ValueRequest instanceRequest =
        ValueRequest.builder(5, type).setExact(true).build();
    RankedMember rankedInstantiation =
        fuzzContext
            .getMemberProvider().resolveMembers(type, instanceRequest).stream()
            .filter(member -> !(member.member.getResult() instanceof ImmediateExpression
                && ((ImmediateExpression) member.member.getResult()).isNull()))
            .max(RankedMember::compareTo)
            .orElseThrow(
                () -> new BaseException(
                    new ClassInstantiationMessage(ClassName.fromClass(type.getRawClass()))));
    BlockResult buildResult = rankedInstantiation.getMember();
    // The chosen block is added to the builder as a helper, and its result step is what callEquals
    // receives as receiver or argument.
    builder.addHelper(buildResult);
    return buildResult.getResult();
  }

  /** Copy of the TIR, checked with Object.equals() against another object. */
  private Tir makeAnother(Tir tir) {
    // Assertions are appended to a deep copy of the refined TIR. The word "another" names the
    // compared object in their messages.
    Tir anotherTir = tir.deepCopy();
    checkEqualsStep(
        anotherTir.getMutType().getDefiningType(), anotherTir, "another");
    return anotherTir;
  }

  /**
   * Evaluates the equals check of the TIR and, if the objects are equal, also checks their hash
   * codes.
   */
  private void checkEqualsStep(
      ClassTypeTerm objectType,
      Tir tir,
      String anotherDescription) {
    // Hash codes are compared only when equals returned true; a false result, a throw or a missing
    // value skips them.
    if (evaluateEquals(tir, anotherDescription)) {
      checkHashCodeStep(objectType, tir, anotherDescription);
    }
  }

  /**
   * Runs the TIR and adds an assertion on the result of Object.equals(another), or on the
   * exception it threw.
   *
   * @return the result of Object.equals(another), false if it threw or gave no value, so we can
   *     decide on whether to call Object.hashCode() or not.
   */
  private boolean evaluateEquals(Tir tir, String anotherDescription) {
    // The builder appends at the end of the TIR, so the assertion follows the equals call being
    // executed.
    TestTirBuilder builder = TestTirBuilder.createAtEnd(typeFactory, tir);
    com.zalviren.tir.executor.ExecutionResult result = evaluate(tir);
    // A throw takes precedence: the test asserts that the act step throws the same exception
    // class, and false is returned.
    if (result.mutThrowable != null) {
      builder.assertThrows(result.mutThrowable.getClass(), tir.getActStep());
    } else if (result.returnValue != null) {
      // The boxed result is cast only after the null check, and the observed true or false becomes
      // the expected literal of the assertion.
      assert result.returnValue instanceof Boolean : "Evaluated TIR did not result in a boolean value";
      boolean someObjectsEqual = (boolean) result.returnValue;
      assertEqualsResult(builder, tir.getLastActStep(), anotherDescription, someObjectsEqual);
      return someObjectsEqual;
    }
    return false;
  }

  /**
   * Compares a boolean literal of the given result with the step's value. The message embeds
   * anotherDescription, for example "itself" or "null".
   */
  private static void assertEqualsResult(
      TestTirBuilder builder,
      Step statementToAssersBool,
      String anotherDescription,
      boolean isEqual) {
    builder.assertEquals(
        builder.immediate(isEqual),
        statementToAssersBool,
        String.format("The object is%s equal to %s", isEqual ? " not" : "", anotherDescription));
  }

  private void checkHashCodeStep(
      ClassTypeTerm type,
      Tir tir,
      String anotherDescription) {
    // Appends hashCode calls on the same receiver and argument that equals used, plus an
    // Objects.equals call on the two boxed codes, so one run shows whether the codes match.
    TestTirBuilder builder = TestTirBuilder.createAtEnd(typeFactory, tir);
    Step sut = tir.getActStep().getReceiver();
    Step another = tir.getActStep().getArguments().get(0);
    ArgumentFlags hashCodeMethod = findObjectMethod(type, NameAndDescriptor.HASH_CODE.name);
    ActStep sutHashCode = builder.invokeInstance(hashCodeMethod, sut);
    ActStep anotherHashCode = builder.invokeInstance(hashCodeMethod, another);
    ActStep areEqual = builder.invokeStatic(
        Objects.class, "equals", "(Ljava/lang/Object;Ljava/lang/Object;)Z",
        sutHashCode, anotherHashCode);
    // The TIR is executed again from the start, now including the three appended calls.
    com.zalviren.tir.executor.ExecutionResult result = evaluate(tir);
    // The comparison step is marked used whatever the outcome. The two hashCode calls are marked
    // used only when some step failed.
    areEqual.markUsed();
    if (result.failingStep != null) {
      sutHashCode.markUsed();
      anotherHashCode.markUsed();
    } else {
      // valuesByStep gives the Objects.equals result; when it is missing, no assertion is added.
      Object objectsHashCodesAreEqual = result.valuesByStep.get(areEqual);
      if (objectsHashCodesAreEqual != null) {
        assert objectsHashCodesAreEqual instanceof Boolean : "Evaluated TIR did not result in a boolean value";
        boolean equal = (boolean) objectsHashCodesAreEqual;
        // The assertion compares the two hashCode steps directly. Its final flag is the negation
        // of the observed match, for example false when both codes were 17.
        builder.assertEquals(
            sutHashCode,
            anotherHashCode,
            String.format(
                "The object hashCode() is%s equal to %s", equal ? " not" : "", anotherDescription),
            !equal);
      }
    }
  }

  @Override
  final List<Tir> generateDefault(List<ArgumentFlags> typeArguments) {
    // Builds five TIRs without executing anything, each from a fresh TestCaseBuilder, in this
    // order: null, other type, a different value, itself, an equal value. The assertions state
    // what the contract expects rather than what was observed.
    ArgumentFlags type = typeArguments.get(0);
    Tir[] cases = new Tir[5];

    TestCaseBuilder nullCaseBuilder = new TestCaseBuilder(typeFactory);
    Step nullSut = nullCaseBuilder.createReceiver(type);
    // Unlike buildValues, this null literal is typed as Object rather than as the tested class.
    ImmediateExpression nullValue = nullCaseBuilder.getTestBuilder().immediate(TypeTerms.objectType, null);
    cases[0] = buildNotEqualCase(nullCaseBuilder, type.getDefiningType(), nullSut, nullValue, "null");

    TestCaseBuilder otherTypeCaseBuilder = new TestCaseBuilder(typeFactory);
    Step otherTypeSut = otherTypeCaseBuilder.createReceiver(type);
    ImmediateExpression otherTypeValue =
        otherTypeCaseBuilder.getTestBuilder()
            .immediate("Different type to " + type.getDefiningType().getRawClass().getSimpleName());
    cases[1] = buildNotEqualCase(
        otherTypeCaseBuilder, type.getDefiningType(), otherTypeSut, otherTypeValue,
        "one of a different type");

    TestCaseBuilder differentValueCaseBuilder = new TestCaseBuilder(typeFactory);
    Step differentValueSut = differentValueCaseBuilder.createReceiver(type);
    // Two receivers come from separate createReceiver calls. Cases 2 and 4 build them the same way
    // and differ only in whether equality is asserted false or true.
    Step differentValue = differentValueCaseBuilder.createReceiver(type);
    cases[2] = buildNotEqualCase(
        differentValueCaseBuilder, type.getDefiningType(), differentValueSut, differentValue,
        "a different value");

    TestCaseBuilder itselfCaseBuilder = new TestCaseBuilder(typeFactory);
    Step itselfSut = itselfCaseBuilder.createReceiver(type);
    cases[3] = buildEqualHashCase(
        itselfCaseBuilder, type.getDefiningType(), itselfSut, itselfSut, "itself");

    TestCaseBuilder equalValueCaseBuilder = new TestCaseBuilder(typeFactory);
    Step equalValueSut = equalValueCaseBuilder.createReceiver(type);
    Step equalValue = equalValueCaseBuilder.createReceiver(type);
    cases[4] = buildEqualHashCase(
        equalValueCaseBuilder, type.getDefiningType(), equalValueSut, equalValue, "an equal value");

    return Arrays.asList(cases);
  }

  /**
   * Adds sut.equals(another) as a statement and asserts that it returned false; no hash codes are
   * involved.
   */
  private Tir buildNotEqualCase(
      TestCaseBuilder builder,
      ClassTypeTerm type,
      Step sut,
      Step another,
      String notEqualDescription) {
    ArgumentFlags equals = findObjectMethod(type, NameAndDescriptor.EQUALS.name, Object.class);
    ActStep sutEquals = builder.addStatement(
        builder.getTestBuilder().invokeInstance(equals, sut, another));
    assertEqualsResult(builder.getTestBuilder(), sutEquals, notEqualDescription, false);
    return builder.build();
  }

  /**
   * Asserts that sut.equals(another) is true, then that another.hashCode() equals sut.hashCode().
   * Only the sut's hashCode call is added as a statement; the other is used inline in the
   * assertion.
   */
  private Tir buildEqualHashCase(
      TestCaseBuilder builder,
      ClassTypeTerm type,
      Step sut,
      Step another,
      String equalDescription) {
    ArgumentFlags equals = findObjectMethod(type, NameAndDescriptor.EQUALS.name, Object.class);
    ActStep sutEquals = builder.addStatement(
        builder.getTestBuilder().invokeInstance(equals, sut, another));
    assertEqualsResult(builder.getTestBuilder(), sutEquals, equalDescription, true);
    ArgumentFlags hashCode = findObjectMethod(type, NameAndDescriptor.HASH_CODE.name);
    ActStep sutHashCode = builder.addStatement(
        builder.getTestBuilder().invokeInstance(hashCode, sut));
    ActStep anotherHashCode = builder.getTestBuilder().invokeInstance(hashCode, another);
    builder.getTestBuilder().assertEquals(
        anotherHashCode, sutHashCode, String.format("The object hashCode() is%s equal to %s", " not", equalDescription));
    return builder.build();
  }

  @Override
  public final String getKind() {
    return "EqH";
  }
}
