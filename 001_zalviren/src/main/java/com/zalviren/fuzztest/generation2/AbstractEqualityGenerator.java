package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.ris.trace.TraceReader;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.analysis.dummy.AnalysisResultParser;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.runner.TargetGroup;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.quality.ExpectedQuality;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.quality.SkeletonQuality;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A scenario whose tests come from fuzzing its methods: prepare makes the fuzz context and the
 * test attribute, generate runs the engine and gives the tests it kept, and the scenario's
 * assertion adder then asserts on what each run observed. Its error targets are the skeleton
 * tests of generateDefault.
 */
@CallsUserCodeProtected
public abstract class AbstractEqualityGenerator extends FuzzResult {
  protected final FuzzSession session;
  protected final FuzzSession.RunnerSettings settings;
  protected final MethodGroup methodGroup;
  /** The class the methods are tested on; null where the session found no concrete one. */
  @Nullable protected final Class<?> limitationType;
  protected final ClassLoaderProvider typeFactory;
  protected final ClassInfoIndex classInfoIndex;
  /** The recorded runs of the session, which repository inputs come from; null without them. */
  @Nullable protected final TraceReader traceRecorder;
  /** Whether the tests made here assert that the state they observed stays the same. */
  boolean invarianceAsserted = false;
  /** Whether inputs are built as calls of executables rather than drawn from the value sources. */
  protected boolean strictMode = false;
  /** Whether inputs are matched to the fields of their names; such runs are not sandboxed. */
  protected boolean matchFieldNames = false;

  @CallsUserCodeUnprotected
  AbstractEqualityGenerator(
      MethodGroup methodGroup, @Nullable Class<?> limitationType, FuzzSession session) {
    super(methodGroup);
    this.session = session;
    this.settings = session.getSettings();
    this.methodGroup = methodGroup;
    this.limitationType = limitationType;
    this.typeFactory = new ClassLoaderProvider(session.getUserClassLoader());
    this.classInfoIndex = session.getIndexReader();
    this.traceRecorder = session.getTraceRecorder();
  }

  /**
   * The engine builder for the given package and class under test, over the session's class
   * loader and index, with its static-mocking filter and the default mockability rules.
   */
  protected final FuzzTestEngine.Builder newEngine(String packageName, Class<?> subjectType) {
    return FuzzTestEngine.builder(
            typeFactory, packageName, settings.getConfiguration().getWorkingDirectory(), subjectType)
        .setIndex(classInfoIndex)
        .setNameGenerator(session.getMockStaticAdapter())
        .setMockingDecider(new AnalysisResultParser(MockabilityRule.createDefaultRules(subjectType,
            false, true, false, false, Collections.emptySet(), settings.getMockPrefixes()), subjectType));
  }

  /**
   * The mocking decider of the Spring scenarios for the class under test (the override type where
   * there is one): the default mockability rules, in Spring mode where the settings ask for
   * integration tests, as SpringClassGenerator builds them.
   */
  protected final ExpressionPredicate predicateFor() {
    Class<?> subject = overrideType() != null ? overrideType().getRawClass()
        : methodGroup.getRepresentativeMethod().getClass(typeFactory.getClassLoader());
    return new AnalysisResultParser(MockabilityRule.createDefaultRules(subject, true, true,
        settings.isSpringIntegrationTests(), true, Collections.emptySet(), settings.getMockPrefixes()),
        subject);
  }

  /** The recording filters of the runs: the events of the class the methods are tested on. */
  protected final Supplier<RecordingFilter> coverageFilters() {
    Class<?> subject = limitationType != null ? limitationType
        : methodGroup.getRepresentativeMethod().getClass(typeFactory.getClassLoader());
    return () -> new SingleClassFilter(subject);
  }

  /** The type the methods are tested on in place of their own class; null where there is none. */
  @Nullable
  protected final ClassTypeTerm overrideType() {
    return limitationType != null ? new ClassTypeTerm(limitationType) : null;
  }

  /** The adder of the assertions of this scenario's tests. */
  protected abstract AssertionAdder createAssertionAdder();

  /** The helper factory the runs of this scenario's tests make their invocation helpers with. */
  protected HelperFactory createContextFactory() {
    return new InvocationHelper.DefaultHelperFactory();
  }

  /** The fuzz context of the methods and the attribute their tests get. */
  abstract Pair<FuzzContext, Attribute> prepare(List<ArgumentFlags> flags);

  /** The tests the engine kept for the methods, before assertions. */
  @CallsUserCodeUnprotected
  abstract List<Tir> generate(List<ArgumentFlags> flags, FuzzContext context, Attribute attribute);

  /** Skeleton tests of the methods, made without running them. */
  @CallsUserCodeUnprotected
  abstract List<Tir> generateDefault(List<ArgumentFlags> flags);

  /**
   * The methods of the group as calls made on the class they are tested on: limitationType where
   * the session found one, else each method's own class.
   */
  @DoesNotCallUserCode
  protected final List<ArgumentFlags> targetFlags() {
    ClassLoader classLoader = typeFactory.getClassLoader();
    List<ArgumentFlags> flags = new ArrayList<>();
    for (MethodSignature method : methodGroup.getMethods()) {
      Executable executable = method.resolve(classLoader);
      Class<?> owner = limitationType != null ? limitationType : method.getClass(classLoader);
      flags.add(ArgumentFlags.of(executable, new ClassTypeTerm(owner)));
    }
    return flags;
  }

  /**
   * Fuzzes the methods and adds the assertions to each kept test; fails with the engine's reason
   * when it kept none.
   */
  @Override
  @CallsUserCodeProtected
  public TargetGroup createTargets() {
    List<ArgumentFlags> flags = targetFlags();
    Pair<FuzzContext, Attribute> prepared = prepare(flags);
    List<Tir> generated = generate(flags, prepared.getFirst(), prepared.getSecond());
    if (generated.isEmpty()) {
      throw new BaseException(new UnexpectedMessage("The fuzz run kept no test of " + methodGroup));
    }
    AssertionAdder assertionAdder = createAssertionAdder();
    List<Tir> tests = new ArrayList<>();
    for (Tir tir : generated) {
      tir.setInvarianceAsserted(invarianceAsserted);
      tests.add(assertionAdder.addAssertions(
          tir, prepared.getFirst().getMemberProvider(), session.getSpringProxy()));
    }
    return new TargetGroup(tests, this, new ExpectedQuality());
  }

  @Override
  @CallsUserCodeProtected
  public TargetGroup createErrorTargets() {
    return new TargetGroup(generateDefault(targetFlags()), this, new SkeletonQuality());
  }
}
