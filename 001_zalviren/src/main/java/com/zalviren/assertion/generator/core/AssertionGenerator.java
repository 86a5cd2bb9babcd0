/*
 * Runs a test's Tir through its act step, then turns the observed results into assertions and
 * returns the Tir held by the assertion context. generate takes the package of the act
 * invocation's defining class, builds a selector and a ClassExclusions policy, and passes them to
 * generateDetailed. generateDetailed executes the test with an invocation helper from the current
 * strategy, turns timeouts and arrange failures into BaseException, and lets the collector fill
 * the context's object states. It then asks the policy for assertions on each act step and the
 * factory for assertions on any extra steps, and sets the incompleteness reason. withRecorder
 * swaps the strategy, which is read only when generateDetailed runs.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.assertion.generator.policy.ClassExclusions;
import com.zalviren.cover.agent.InjectedClockRuntime;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.symbolic.opcodes.EffectHandler;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.TestSection;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.Tir;
import com.zalviren.tir.executor.ExecutionResult;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.executor.WriteRecorder;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.mocking.InvocationHelper.DefaultHelperFactory;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * AssertionGenerator transforms a {@link Tir} of a unit test into a new {@link Tir} in which
 * observed assertions have been inserted.
 */
public class AssertionGenerator {
  private static final Logger logger = LogSupport.getLogger(AssertionGenerator.class);

  /** Records the object states observed while running the test. */
  private final AssertionGenerator2 collector;

  /** Source of class information. */
  private final ClassInfoIndex reflectionSource;

  /** Creates the invocation helper used to run the test. */
  private HelperFactory strategy = new DefaultHelperFactory();

  /** Used for deducing whether to treat an object as opaque or not. */
  private final ObjectClassifier visitFilter;

  /** Generate an assertion generator with the given reflection source and object classifier. */
  public AssertionGenerator(ClassInfoIndex reflectionSource, ObjectClassifier visitFilter) {
    // The public constructor passes no member provider, so the collector is built with a null one.
    this(reflectionSource, null, visitFilter);
  }

  private AssertionGenerator(
      ClassInfoIndex reflectionSource,
      @Nullable MemberProvider codeCoverageMembers,
      ObjectClassifier visitFilter) {
    this.reflectionSource = reflectionSource;
    this.visitFilter = visitFilter;
    // One collector is created per generator and reused by every generateDetailed call on it.
    this.collector = new AssertionGenerator2(codeCoverageMembers);
  }

  /**
   * The assert section of the test: in a snapshot the steps after the last act step make it up,
   * so every test with an act has one, empty or not, and nothing needs to be appended.
   */
  private static String ensureAssertSection(Tir tir) {
    Snapshot snapshot = tir.getSnapshot();
    return String.valueOf(snapshot.contains(TestSection.Kind.ASSERT));
  }

  /**
   * Generates a new Tir from an existing Tir, with the addition of observed assertions.
   *
   * @param tir {@code this} method's subject.
   */
  public final Tir generate(
      Tir tir,
      boolean isEvoSuiteAllowed,
      @Nullable FactoryMethodProvider typeConstraints,
      long maxTimeoutAssertionSecs) {
    // This package name is the reference point for access checks on observers later on.
    String packageName =
        ClassNames.getPackageName(tir.getActStep().getInvocation().getDefiningType().getRawClass());

    // The same selector is used on its own and wrapped by the ClassExclusions policy.
    AssertionSelector selector = AssertionSelector.create();
    ClassExclusions classExclusions = new ClassExclusions(selector);

    return generateDetailed(
        tir,
        Collections.emptyList(),
        isEvoSuiteAllowed,
        typeConstraints,
        maxTimeoutAssertionSecs,
        selector,
        packageName,
        classExclusions);
  }

  public final Tir generateDetailed(
      Tir tir,
      Collection<Step> additionalSteps,
      boolean isEvoSuiteAllowed,
      @Nullable FactoryMethodProvider typeConstraints,
      long maxTimeoutAssertionSecs,
      EffectHandler selector,
      String packageName,
      AssertionPolicy classExclusions) {
    final List<ActStep> coll;

    ensureAssertSection(tir);

    coll = tir.getActSteps();

    // Precondition: at least one act step. This is checked only when Java assertions are enabled;
    // otherwise an empty list continues.
    assert coll != null && !coll.isEmpty()
        : "Unable to generate assertions for a test without act section";

    // The helper is built from the strategy as it stands now, so a withRecorder call made later
    // has no effect on this run.
    InvocationHelper invocationHelper =
        strategy.createHelper(
            tir.getClassInfo(),
            tir.getDiAttribute(),
            tir.getMutType().getDefiningType(),
            new SingleClassFilter(tir.getMutType().getDefiningType().getRawClass()));

    ExecutionResult result;
    // try-with-resources closes the observation clock once execution ends, before any result is
    // read.
    try (InjectedClockRuntime.InjectedClock clock =
        InjectedClockRuntime.InjectedClock.observation()) {

      boolean exploreWrites = true;
      boolean includeOtherPackage = false;
      boolean addRuntimeExceptions = false;
      boolean ignoreCoverage = true;

      // The step bound is one past the act index: an act step at index 3 gives a bound of 4.
      result =
          TirExecutor.executeWithTimeout(
              tir,
              tir.getActIndex() + 1,
              invocationHelper,
              exploreWrites,
              includeOtherPackage,
              addRuntimeExceptions,
              ignoreCoverage,
              maxTimeoutAssertionSecs);
    }

    // A timeout is checked before an arrange failure, so a run that has both reports the timeout.
    // The instanceof test also covers the null case.
    if (result.mutThrowable != null && (result.mutThrowable instanceof TimeoutException)) {
      throw new BaseException(
          new TimeoutInArrangeOrActSectionMessage(result.mutThrowable.getMessage()));
    }

    if (result.arrangeThrowable != null) {
      throw new BaseException(
          new UnexpectedMessage(
              "Arrange section failed to run during assertion generation",
              result.arrangeThrowable));
    }

    // Like the earlier precondition, these checks run only when Java assertions are enabled.
    assert result.actCalled()
        : "In execution during assertion generation, the act section was not called.";
    assert result.getSucceeded()
        : "In execution during assertion generation, the execution failed.";

    if (!result.returnedNormally()) {
      result.mutThrowable.getClass().getName();
    }

    // The context starts from the original tir. It takes the writes held by the shared
    // WriteRecorder instance that the execution filled.
    AssertionContext context =
        AssertionContext.create(
                tir, this.strategy, selector, this.reflectionSource, packageName)
            .withAccesses(WriteRecorder.INSTANCE.getRecordedWrites())
            .withObserver(typeConstraints);

    // The collector expects an empty object-state map, which it fills next.
    assert context.getObjectStates().isEmpty()
        : String.format("Expected %s is empty", context.getObjectStates());

    // Populate the object state map
    collector.toAssertions(result, context);

    // Mock invocations come from the same helper that ran the test.
    MockMethodInvocations mockMethodInvocations =
        invocationHelper.getInvocationRecorder().getMockMethodInvocations();

    AssertionFactory assertionFactory =
        new AssertionFactory(context, collector, result.valuesByStep, mockMethodInvocations);

    // A policy violation is unwrapped and its cause is rethrown. This happens after the context
    // and factory are built but before any assertion is added to the report.
    if (result.mutThrowable instanceof ForbiddenByPolicyException) {
      throw ((ForbiddenByPolicyException) result.mutThrowable).getCause();
    }

    AssertionReport report = new AssertionReport();

    // Each act step gets assertions from the policy, given the method's throwable. All of the
    // results are merged into a single report.
    tir.getActSteps()
        .forEach(
            step ->
                report.merge(
                    classExclusions.generateAssertions(step, result.mutThrowable, assertionFactory)));
    Integer.valueOf(context.getRemainingSteps().size());

    if (!additionalSteps.isEmpty()) {
      Integer.valueOf(additionalSteps.size());
      // Each extra step becomes an EXTRA_STEP entry that holds the factory's statements for that
      // step.
      for (Step step : additionalSteps) {
        List stmts = assertionFactory.assertionsFor(step);
        report.addAssertion(
            new AssertionReport.Assertion(
                    AssertionReport.Assertion.AssertionKind.EXTRA_STEP, step)
                .withSteps(stmts));
      }
      Integer.valueOf(context.getRemainingSteps().size());
    }

    // The assertions are computed first, bounded by the timeout. The exclusions are computed from
    // them with the negated EvoSuite flag.
    report.addExclusions(
        context.computeExclusions(!isEvoSuiteAllowed, context.computeAssertions(maxTimeoutAssertionSecs)));

    final Tir tir2;
    // The returned Tir is the context's Tir, not the input.
    tir2 = context.getTir();

    // A verify step clears any reason. Without one, a missing reason defaults to
    // NoMeaningfulAssertionMessage. Only that default kind may then be replaced by the report's
    // missing-observer finding.
    if (tir2.hasVerifyStep()) {
      tir2.setIncompletenessReason(Optional.empty());
    } else {
      if (!tir2.getIncompletenessReason().isPresent()) {
        tir2.withIncompletenessReason(new NoMeaningfulAssertionMessage());
      }

      if (tir2.getIncompletenessReason().get() instanceof NoMeaningfulAssertionMessage) {
        report
            .findMissingObservers(this.visitFilter, result.valuesByStep)
            .ifPresent(tir2::withIncompletenessReason);
      }
    }

    ensureAssertSection(tir2);

    return tir2;
  }

  /**
   * Shortcut that disallows EvoSuite, builds the classifier from the tir and source, and passes
   * the provider to the collector.
   */
  public static Tir generateFor(
      Tir tir,
      ClassInfoIndex source,
      @Nullable MemberProvider provider,
      FactoryMethodProvider typeConstraints,
      long assertiontimeout) {
    return new AssertionGenerator(source, provider, ObjectClassifier.create(tir, source))
        .generate(tir, false, typeConstraints, assertiontimeout);
  }

  /**
   * Replaces the strategy for later generate calls and returns this so calls can be chained.
   */
  public final AssertionGenerator withRecorder(HelperFactory strategy) {
    this.strategy = strategy;
    return this;
  }
}
