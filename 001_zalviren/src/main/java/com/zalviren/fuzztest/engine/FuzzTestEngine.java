/*
 * Drives fuzzing of test cases expressed as TIR. After each execution, findCases turns the result
 * into follow-up actions: one ExpandAction per eligible step, plus one NameListAction per name
 * described for a forbidden-by-policy throwable or leftover temporary files. Each action is scored
 * from the spec that produced the result and the outcome it reached. shouldContinue decides from
 * run durations and improvement positions when to stop, while canFuzz and verifyTir run a TIR
 * under the soft timeout to check it. The Builder wires the value providers into several scenario
 * sources that share one ValueStore with the engine, and the engine exposes them through the
 * FuzzContext getters.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.assertion.generator.exclusions.ClassExclusions;
import com.zalviren.util.TirUtils;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.utils.StringSeedingDecorator;
import com.zalviren.fuzztest.action.ActionGenerator;
import com.zalviren.fuzztest.action.AppendAction;
import com.zalviren.fuzztest.action.ExpandAction;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.action.MultiAppendStep;
import com.zalviren.fuzztest.action.NameListAction;
import com.zalviren.fuzztest.action.ReplaceStep;
import com.zalviren.fuzztest.action.StepAction;
import com.zalviren.fuzztest.action.TransformStep;
import com.zalviren.fuzztest.coverage.ClassNameFilter;
import com.zalviren.cover.commons.matching.PatternTokenizer;
import com.zalviren.cover.spring.ApplicationPropertiesSource;
import com.zalviren.fuzztest.assignable.AssignableTypeGenerator;
import com.zalviren.fuzztest.constraints.ConstraintGenerator;
import com.zalviren.fuzztest.executable.ExecutableGenerator;
import com.zalviren.fuzztest.generation.NullCheckCandidates;
import com.zalviren.fuzztest.generation.RecordedValueGenerator;
import com.zalviren.fuzztest.generation.TypeCandidateFinder;
import com.zalviren.fuzztest.generation.ValueStore;
import com.zalviren.fuzztest.generators.CollectingScenarioSource;
import com.zalviren.fuzztest.generators.DistinctScenarioSource;
import com.zalviren.fuzztest.generators.NumericValueProvider;
import com.zalviren.fuzztest.generators.PrioritizedScenarioSource;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.generators.ScopedProvider;
import com.zalviren.fuzztest.generators.StaticFieldProvider;
import com.zalviren.fuzztest.generators.TopScenarioSource;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.fuzztest.generators.constants.ConstantProvider;
import com.zalviren.fuzztest.generators.filtered.ClassFilterProvider;
import com.zalviren.fuzztest.generators.filtered.ImplementationProvider;
import com.zalviren.fuzztest.generators.filtered.SubtypeProvider;
import com.zalviren.fuzztest.properties.ObjectProvider;
import com.zalviren.fuzztest.properties.PropertyGenerator;
import com.zalviren.fuzztest.properties.ReturnValueSeeds;
import com.zalviren.fuzztest.rules.AmazonS3Generator;
import com.zalviren.fuzztest.rules.BuiltinRuleProvider;
import com.zalviren.fuzztest.rules.CustomRuleProvider;
import com.zalviren.fuzztest.rules.IteratorNextRuleProvider;
import com.zalviren.fuzztest.rules.JdbcUpdateKeyHolderProvider;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.type.context.TypeContext;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Fuzzing engine: turns the results of executed test cases into follow-up {@link Action}s and
 * decides when fuzzing should stop. Instances are created through a {@link Builder}.
 */
public class FuzzTestEngine implements FuzzContext {

  private static final Logger LOG = LogSupport.getLogger(FuzzTestEngine.class);

  private final ClassLoaderProvider tirSettings;

  private final MemberProvider coverageFilter;
  private final CandidateProvider coverageConfig;
  private final ScopedProvider fuzzSettings;
  private final ValueProvider executionPool;
  private final ExpressionPredicate mockingDecider;
  private final ClassInfoIndex index;
  private final TypeContext typeContext;
  private final Timeouts timeouts;
  private final StackTraceFilter nameGenerator;
  private final boolean usesStrictMode;

  /**
   * Returned by isEnabled. Unlike the other flags it is not final: build() sets it from the
   * builder's track-coverage setting through setSandboxed, after the constructor has run.
   */
  private boolean sandboxed;

  /**
   * The same ValueStore the Builder hands to several providers, so values stored here are visible
   * to them. hasUnseenCastClasses reads cached recorded values from it by spec state.
   */
  private final ValueStore testCache;
  @Nullable private final SpringProxy agentConfig;

  /**
   * Filled by addStrategy. findCases copies it into a fresh array for each ExpandAction, so
   * strategies added later do not reach actions already created.
   */
  private final List<ActionGenerator> strategies;

  private final TimeProfiler timeProfiler = new TimeProfiler();

  /**
   * Assigned only in the constructor; createInvocationHelper passes it to every invocation helper
   * it builds.
   */
  private RecordingFilter recordingFilter;
  private ResultFactory providerState;

  public static Builder builder(
      ClassLoaderProvider tirSettings,
      String className,
      Path outputPath,
      Class<?> testClass) {
    return new Builder(tirSettings, className, outputPath, testClass);
  }

  @Override
  public final CandidateProvider getCandidateProvider() {
    return coverageConfig;
  }

  @Override
  public final MemberProvider getMemberProvider() {
    return coverageFilter;
  }

  @Override
  public final ValueProvider getValueProvider() {
    return executionPool;
  }

  @Override
  public final ScopedProvider getScopedProvider() {
    return fuzzSettings;
  }

  @Override
  public final ExpressionPredicate getExpressionPredicate() {
    return mockingDecider;
  }

  @Override
  public final ClassInfoIndex getClassInfoIndex() {
    return index;
  }

  @Override
  public final TypeContext getTypeResolver() {
    return typeContext;
  }

  @Override
  public final ClassLoaderProvider getClassLoaderProvider() {
    return tirSettings;
  }

  @Override
  public final ValueStore getValueStore() {
    return testCache;
  }

  @Override
  public final SpringProxy getSpringProxy() {
    // May return null, since the builder's agent config is optional.
    return agentConfig;
  }

  @Override
  public final Timeouts getTimeouts() {
    return timeouts;
  }

  @Override
  public final boolean isEnabled() {
    // Returns the sandboxed flag, which build() sets from the builder's track-coverage setting.
    return sandboxed;
  }

  /**
   * Returns this so that build() can chain it directly onto the constructor call.
   */
  public final FuzzTestEngine setSandboxed(boolean sandboxed) {
    this.sandboxed = sandboxed;
    return this;
  }

  @Override
  public final TimeProfiler getTimeProfiler() {
    return timeProfiler;
  }

  @Override
  public final StackTraceFilter getStackTraceFilter() {
    return nameGenerator;
  }

  /**
   * Starts with an empty strategy list; the sandboxed flag keeps its default false until
   * setSandboxed is called.
   */
  protected FuzzTestEngine(
      ClassLoaderProvider tirSettings,
      MemberProvider coverageFilter,
      CandidateProvider coverageConfig,
      ValueProvider executionPool,
      ScopedProvider fuzzSettings,
      ExpressionPredicate mockingDecider,
      ClassInfoIndex index,
      TypeContext typeContext,
      @Nullable SpringProxy agentConfig,
      Timeouts timeouts,
      StackTraceFilter nameGenerator,
      boolean usesStrictMode,
      ValueStore testCache,
      RecordingFilter recordingFilter,
      ResultFactory providerState) {
    this.tirSettings = tirSettings;
    this.coverageFilter = coverageFilter;
    this.coverageConfig = coverageConfig;
    this.executionPool = executionPool;
    this.fuzzSettings = fuzzSettings;
    this.mockingDecider = mockingDecider;
    this.index = index;
    this.typeContext = typeContext;
    this.agentConfig = agentConfig;
    this.usesStrictMode = usesStrictMode;
    this.testCache = testCache;
    this.strategies = new ArrayList<>();
    this.timeouts = timeouts;
    this.nameGenerator = nameGenerator;
    this.recordingFilter = recordingFilter;
    this.providerState = providerState;
  }

  /**
   * Each UnstubbedCalls is wrapped in an HttpInputGenerator bound to this engine. Strategies keep
   * insertion order, which is the order in which they are passed to each ExpandAction.
   */
  public final FuzzTestEngine addStrategy(UnstubbedCalls strategy) {
    HttpInputGenerator generator = HttpInputGenerator.create(strategy, this);
    strategies.add(generator);
    return this;
  }

  @Override
  public final Collection<Action> findCases(ExecutionResult2 result) {
    Collection<Action> actions = new ArrayList<>();
    // A discarded result yields an empty collection rather than null, so callers can iterate the
    // return value on every path.
    if (result.outcome.unsupported) {
      // Test case was flagged as should-be-discarded
      return actions;
    }

    // A complete outcome resets granularity to 2; otherwise it is one less than the spec's cost,
    // floored at 0. For example, an incomplete result from a spec of cost 3 gives 2, while cost 1
    // or 0 gives 0 and the method returns no actions at all, not even exception candidates.
    int granularity =
        result.outcome.complete ? 2 : Integer.max(result.spec.getCost() - 1, 0);
    if (granularity == 0) {
      // No further actions once granularity reaches 0
      return actions;
    }

    // Create a NameListAction for each name reported for a forbidden or leftover-file failure
    addExceptionCandidates(granularity, result, actions);

    // Each step of the executed test case is considered on its own, and every step that passes the
    // filter below adds exactly one ExpandAction.
    for (Step step : result.testCase.getStepList().getSteps()) {
      assert !result.outcome.unsupported : "We only analyze steps of tests that we should not discard";

      // Decide whether this step is a candidate for a new action
      boolean include =
          result.testCase.getActSteps().stream()
                  .noneMatch(h -> h.getIdentity().equals(step.getIdentity()))
              && (!(step instanceof ImmediateExpression && ((ImmediateExpression) step).isNull())
                  || canReplay(step, result))
              && !(step instanceof ThisTerm)
              && (result.spec instanceof InitialAction
                  || !((result.spec instanceof ReplaceStep || result.spec instanceof TransformStep)
                      && result.spec instanceof StepAction
                      && step.getIdentity().equals(((StepAction) result.spec).getStep()))
                  || !(step instanceof ImmediateExpression)
                  || hasUnseenCastClasses(result));
      // A step is skipped in any of these cases: it is an act step, it is null and
      // cannot be replayed, or it is the test instance (ThisTerm). Outside an InitialAction, it is also
      // skipped when it is the immediate step that the Replace/Transform spec just changed and no
      // unseen cast classes were recorded.
      if (!include) {
        continue;
      }

      // The base score starts from the spec's weight. It gets +20 when the step has unstubbed
      // calls to replay. Otherwise it gets +33 when a complete run of a shared TransformStep hit a
      // null pointer on a step the spec's TIR lacked. The replay check wins when both apply.
      int weight = result.spec.weight;
      int baseScore;
      if (canReplay(step, result)) {
        baseScore = weight + 20;
      } else if ((hasNullPointerCause(result.thrown) || result.nullPointerSeen)
          && result.spec instanceof TransformStep
          && isNewlyUsed(step, result)
          && result.outcome.complete
          && ((TransformStep) result.spec).shared) {
        baseScore = weight + 33;
      } else {
        baseScore = weight;
      }

      assert !result.outcome.unsupported : "We only analyze steps of tests that we should not discard";
      boolean initialSequence = result.spec instanceof InitialAction;

      // Emitted outcomes count as meeting the goal and complete ones as non-zero. Because the
      // chain below tests the goal first, a run that is both emitted and complete gets the goal
      // bonus.
      boolean metGoal = result.outcome.emitted;
      boolean metNonZero = result.outcome.complete;
      boolean isReplace = result.spec instanceof TransformStep;
      boolean isAppend = result.spec instanceof AppendAction;
      // An append counts as a new sequence when its budget at this step's position index exceeds
      // 1. A null budget map or a missing index counts as 0 and so as not new.
      boolean isAppendNewSeq =
          result.spec instanceof AppendAction
              && result.spec.budgets != null
              && result.spec.budgets.getOrDefault(step.getPosition().getIndex(), 0) > 1;
      // True when the spec is a StepAction whose target step has the same identity as this step.
      boolean isReplaceSameStep =
          result.spec instanceof StepAction
              && step.getIdentity().equals(((StepAction) result.spec).getStep());
      boolean isPairwiseStep = result.spec instanceof MultiAppendStep;
      boolean isNpe = hasNullPointerCause(result.thrown);
      boolean isCce = result.thrown instanceof ClassCastException;
      boolean isImmediate = step instanceof ImmediateExpression;
      boolean isConstant = isImmediate && TypeTerms.isPrimitive(step.getType());
      boolean isNewlyUsed = isNewlyUsed(step, result);

      // Only the first matching branch adds a bonus. Example: weight 5 with no replay and an
      // InitialAction that emitted output gives 5 + 10 = 15; the same spec with a complete but not
      // emitted outcome gives 5 + 15 = 20.
      int score = baseScore;
      // Immediate steps after a null pointer, and primitive immediate steps after a
      // ClassCastException, keep the base score unchanged.
      if (!((isNpe || result.nullPointerSeen) && isImmediate) && !(isCce && isConstant)) {
        if (isPairwiseStep) {
          score += 16;
        } else if (initialSequence && metGoal) {
          score += 10;
        } else if (initialSequence && metNonZero) {
          score += 15;
        } else if (isAppend && isReplaceSameStep && metGoal) {
          if (!isAppendNewSeq) {
            score += 17;
          } else {
            score += 11;
          }
        } else if (isAppend && isReplaceSameStep) {
          score += metNonZero ? 16 : 8;
        } else if (isAppend && isNewlyUsed && isImmediate) {
          // This branch assigns rather than adds, so the score becomes 11 whatever the weight and
          // base score were.
          score = 11;
        } else if (isReplace && isReplaceSameStep && metGoal) {
          score += 9;
        } else if (isReplace && isReplaceSameStep && metNonZero) {
          score += 14;
        } else if (metGoal) {
          score += 10;
        } else if (metNonZero) {
          score += 15;
        }
      } // else no bonus for immediate steps after a null pointer or constants after a class cast
      // Each action records the next generation, the current granularity, the final score and the
      // base score separately, plus a fresh array of the current strategies.
      actions.add(
          new ExpandAction(
              tirSettings,
              result.testCase,
              result.spec.getGeneration() + 1,
              granularity,
              step,
              score,
              baseScore,
              result,
              this,
              strategies.toArray(new ActionGenerator[0])));
    }
    return actions;
  }

  /**
   * Only two situations produce candidates. One is a ForbiddenByPolicyException thrown by the run.
   * The other is a leftover-temporary-files message, which is wrapped in a BaseException so that
   * both paths hand a Throwable to the stack trace filter.
   */
  private void addExceptionCandidates(
      int granularity, ExecutionResult2 result, Collection<Action> actions) {
    Throwable throwable;
    if (result.thrown instanceof ForbiddenByPolicyException) {
      throwable = result.thrown;
    } else if (result.message != null
        && result.message instanceof TemporaryFilesCreatedButNotDeletedMessage) {
      throwable = new BaseException(result.message);
    } else {
      // Execution was not prohibited
      return;
    }

    // Every name the filter describes becomes its own single-name NameListAction: two names give
    // two actions, and an empty description adds none. The run's sequence fills both sequence
    // arguments, and the spec's budgets are carried over.
    for (String causeToHandle : nameGenerator.describe(throwable)) {
      NameListAction exceptionAction =
          new NameListAction(
              tirSettings,
              result.testCase,
              result.sequence,
              result.spec.getGeneration() + 1,
              result.sequence,
              result.spec.getRoot(),
              granularity,
              Collections.singletonList(causeToHandle),
              1000,
              100,
              result.spec.getBudgets());
      actions.add(exceptionAction);
    }
  }

  /** Returns {@code total / generation}, but never less than 40. */
  @Override
  public final int computeBudget(int generation, int total) {
    // Integer division truncates: generation 4 with total 200 gives 50, while total 100 gives 25
    // and so 40. A generation of 0 throws ArithmeticException.
    return Integer.max(total / generation, 40);
  }

  @Override
  public final int scoreStep(ExecutionResult2 result) {
    // Only emitted outcomes score; completeness alone earns nothing here.
    if (result.outcome.emitted) {
      return 50;
    }
    return 0;
  }

  private static boolean hasNullPointerCause(@Nullable Throwable thrown) {
    // A null throwable gives false; otherwise the result is true when ClassExclusions.findCause
    // returns a NullPointerException for it.
    return thrown != null
        && ClassExclusions.findCause(thrown, NullPointerException.class).isPresent();
  }

  @Override
  public final boolean isAcceptable(Step step, ExecutionResult2 result) {
    // This rejects three cases: a replaced or transformed step that recorded no new cast classes,
    // a constructor producing a Collection or Map, and an array construction when the test case
    // holds any ArrayStore. Other steps are accepted.
    boolean subst = result.spec instanceof ReplaceStep;
    boolean alter = result.spec instanceof TransformStep;
    boolean isSameStep =
        result.spec instanceof StepAction
            && step.getIdentity().equals(((StepAction) result.spec).getStep());
    // The predicates use isAssignableFrom, so any Collection or Map implementation type counts,
    // not only the interfaces themselves.
    boolean isCollectionOrMap =
        step instanceof ConstructorExpression
            && (step.getType()
                    .matchesClass(Collection.class::isAssignableFrom)
                || step.getType().matchesClass(Map.class::isAssignableFrom));
    boolean skipArrayConstruction = step instanceof NewArray;
    // Counts ArrayStore steps across the whole test case, not only stores into this array, so a
    // single store anywhere rejects every NewArray step.
    int elementCount =
        (int)
            result.testCase.getStepList().getSteps().stream()
                .filter(s -> s instanceof ArrayStore)
                .count();

    // A replaced or transformed step is only acceptable when new cast classes were recorded
    boolean skipUnchanged = (subst || alter) && isSameStep && !hasUnseenCastClasses(result);
    if (skipUnchanged) {
      return false;
    }

    if (isCollectionOrMap) {
      return false;
    }
    if (skipArrayConstruction && elementCount > 0) {
      return false;
    }
    return true;
  }

  private boolean hasUnseenCastClasses(ExecutionResult2 result) {
    // True when this run recorded instance-of or cast classes missing from the cached values
    RecordedValues previous = result.recordedValues;
    RecordedValues cached;
    // Compares this run's recorded classes with those cached for the spec's state. Cached {A}
    // against a run with {A, B} gives true. A run with only {A}, a missing cache entry or no
    // recorded values gives false.
    if ((cached = testCache.getValues(result.spec.getState())) != null
        && previous != null) {
      if (!cached.instanceOfOrCastClasses.containsAll(previous.instanceOfOrCastClasses)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean canReplay(Step step, ExecutionResult2 result) {
    // Delegates to UnstubbedCalls with the executed test case, the run's values by variable and
    // its mock invocations, resolving types through the engine's TypeContext.
    return UnstubbedCalls.hasUnstubbedCallsFor(
        step, result.testCase, result.valuesByVariable, result.mockInvocations, typeContext);
  }

  private static boolean isNewlyUsed(Step step, ExecutionResult2 result) {
    // True only when the step's variable occurs in the executed test case but not in the spec's
    // TIR. A null test case, spec or TIR makes it false.
    if (result.testCase != null
        && result.spec != null
        && result.spec.tir != null
        && TirUtils.containsSameVariable(result.testCase.getStepList().getSteps(), step)
        && !TirUtils.containsSameVariable(result.spec.tir.getStepList().getSteps(), step)) {
      return true;
    }
    return false;
  }

  @Override
  public final boolean shouldContinue(
      int test, int tries, List<Long> durations, List<Integer> improvements) {
    // The durations list must be non-empty, since its last entry is read first. A latest run over
    // 2000 ms stops fuzzing, except when it is the only run recorded, so a slow first run is
    // tolerated.
    Long mostRecentTest = durations.get(durations.size() - 1);
    if (durations.size() > 1 && mostRecentTest > 2000L) {
      return false;
    }

    // Early bailout for hopeless cases
    if (usesStrictMode && tries >= 100) {
      if (improvements.size() == 0) {
        if (test > (tries / 2)) {
          return false;
        }
      } else {
        Integer lastImprovement = improvements.get(improvements.size() - 1);
        if ((test - lastImprovement) > (tries / 2)) {
          return false;
        }
      }
    }

    // The median check runs only when exactly 30 durations are recorded. Index 15 of the sorted
    // list is the upper of the two middle values, and a median above 500 ms stops fuzzing.
    if (durations.size() == 30) {
      int halfWay = (durations.size() / 2);
      List<Long> sorted = durations.stream().sorted().collect(Collectors.toList());
      Long median = sorted.get(halfWay);

      if (median > 500L) {
        return false;
      }
    }
    // The watchdog timer is stopped only on the path that continues; every early return leaves it
    // untouched.
    WatchdogTimer.stop();
    return true;
  }

  @Override
  public final InvocationHelper createInvocationHelper(Tir tir) {
    // A new factory is built on every call, set both lenient and strict, over the engine's class
    // loader and optional agent config. The helper also receives the engine's recording filter.
    SpringTestGeneratorFactory factory =
        new SpringTestGeneratorFactory(agentConfig, tirSettings.getClassLoader())
            .withLenient(true)
            .withStrict(true);
    return factory.createHelper(
        tir.getClassInfo(),
        tir.getDiAttribute(),
        tir.getMutType().getDefiningType(),
        recordingFilter);
  }

  private com.zalviren.tir.executor.ExecutionResult executeTir(Tir tir) {
    InvocationHelper helper = createInvocationHelper(tir);
    try {
      // Runs the TIR through SafeTimedExecutor, bounded by the soft timeout converted to
      // milliseconds.
      return SafeTimedExecutor.run(
          timeouts.getSoftTimeout().toMillis(),
          () ->
              TirExecutor.execute(tir, -1, helper, false, false, false, false),
          WrapExceptionsInBaseException::run,
          null);
    } catch (InvalidTirException ex) {
      // An invalid TIR surfaces as a BaseException carrying an UnexpectedMessage, so callers of
      // executeTir only need to handle BaseException.
      throw new BaseException(new UnexpectedMessage("Cannot fuzz invalid TIR", ex));
    }
  }

  @Override
  public final boolean canFuzz(Tir tir) {
    // Any BaseException, including the wrapped invalid-TIR case, and any executor exception mean
    // the TIR cannot be fuzzed; otherwise the run's succeeded flag decides.
    try {
      com.zalviren.tir.executor.ExecutionResult run = executeTir(tir);
      if (run.executorException != null) {
        return false;
      }
      run.getSucceeded();
      return run.getSucceeded();
    } catch (BaseException ex) {
      return false;
    }
  }

  @Override
  public final void verifyTir(Tir tir) {
    com.zalviren.tir.executor.ExecutionResult run;
    try {
      run = executeTir(tir);
    } catch (BaseException ex) {
      throw ex;
    }

    assert run != null : "Missing TIR execution result";

    // The first non-null of the executor, arrange and MUT throwables is reported, in that order,
    // so an arrange failure hides any later MUT failure.
    Throwable error = null;
    if (run.executorException != null) {
      error = run.executorException;
    } else if (run.arrangeThrowable != null) {
      error = run.arrangeThrowable;
    } else if (run.mutThrowable != null) {
      error = run.mutThrowable;
    }

    if (error != null) {
      // The check is on run.executorException, not on error. So a fatal error or message that is itself a
      // BaseException is still wrapped in an UnexpectedMessage.
      if (run.executorException instanceof BaseException) {
        throw (BaseException) error;
      }
      throw new BaseException(new UnexpectedMessage("TIR execution error", error));
    }
  }

  @Override
  public final CostModel getCostModel() {
    // A test's cost is its node count as computed by countSteps.
    return FuzzTestEngine::countSteps;
  }

  /** The step and its operands, transitively; an absent optional operand counts nothing. */
  private static int countSteps(@Nullable Step step) {
    if (step == null) {
      return 0;
    }
    // Example: a step with two leaf operands counts 1 + 1 + 1 = 3. Recursion depth follows operand
    // nesting.
    int count = 1;
    for (Step child : step.children()) {
      count += countSteps(child);
    }
    return count;
  }

  @Override
  public final ResultFactory getSeedGenerator() {
    return providerState;
  }

  /** Configures and builds a {@link FuzzTestEngine}. */
  public static final class Builder {
    private final ClassLoaderProvider executor;
    private @Nullable ExpressionPredicate mockingDecider = null;
    private StackTraceFilter nameGenerator = StackTraceFilter.EMPTY;
    private @Nullable SpringProxy agentConfig;
    private String className;
    private final Path outputPath;
    private @Nullable ClassInfoIndex index;
    private ValueStore testCache;
    private RecordingFilter recordingFilter;

    private boolean trackCoverage = false;
    private boolean recordingEnabled = true;
    private Timeouts timeouts = CommonsDefaults.PER_METHOD_TIMEOUTS;
    /**
     * Passed to the engine as usesStrictMode, which turns on the early bailout in shouldContinue.
     */
    private boolean aggressiveMode = false;
    private Predicate<ClassTypeTerm> filter;
    private Supplier<RecordingFilter> recordingFilterSupplier;
    private boolean blackBoxMode = false;
    /**
     * Always replaced by ResultFactory.DEFAULT in build(); the builder has no setter for it.
     */
    private ResultFactory providerState;

    private Builder(
        ClassLoaderProvider executor,
        String className,
        Path outputPath,
        Class<?> testClass) {
      this.executor = executor;
      this.className = className;
      this.outputPath = outputPath;
      // Each builder owns one fresh ValueStore. The engine and the recorded-value, null-check and
      // type-candidate providers all receive it, and repeated build() calls reuse it.
      this.testCache = new ValueStore();
      // The default supplier reads the builder's index field when build() calls it, not when the
      // builder is created, so a later setIndex still takes effect.
      this.recordingFilterSupplier =
          () ->
              new ClassNameFilter(
                  index,
                  testClass,
                  2);
    }

    /**
     * Creates the engine with its value providers.
     *
     * @return the configured engine.
     */
    public FuzzTestEngine build() {
      // These checks only fire when assertions are enabled.
      assert index != null : "Expected non-null index";
      assert mockingDecider != null : "Expected non-null mocking decider";
      // Most providers join the prioritized source, either as primary or, in one case below, as a
      // fallback; the other sources are filled further down.
      CollectingScenarioSource hierarchy = new CollectingScenarioSource();
      PrioritizedScenarioSource seeds = new PrioritizedScenarioSource(20);
      // Each build() call creates a fresh recording filter and TypeContext, overwriting the
      // builder's previous ones.
      recordingFilter = recordingFilterSupplier.get();
      providerState = ResultFactory.DEFAULT;
      TypeContext typeContext = new TypeContext(className, executor.getClassLoader(), index);
      seeds.addPrimary(new ConstantProvider(20));
      seeds.addPrimary(
          new ConstraintGenerator(
              index,
              executor,
              hierarchy,
              typeContext,
              21 - 8));
      // With a filter set, three class-filtered providers are added, each constructed with 13.
      if (filter != null) {
        seeds.addPrimary(new ClassFilterProvider(executor, filter, 13));
        seeds.addPrimary(new SubtypeProvider(executor, 13));
        seeds.addPrimary(new ImplementationProvider(executor, 13));
      }

      seeds.addPrimary(new CustomRuleProvider(outputPath, executor, 21 - 11));
      seeds.addPrimary(new RecordedValueGenerator(testCache, 21 - 13));
      seeds.addPrimary(new StaticFieldProvider(executor, 15));

      // With recording enabled the mocking provider is always added. Otherwise it is a fallback
      // with a different weight.
      if (recordingEnabled) {
        seeds.addPrimary(new ApplicationPropertiesSource(1, mockingDecider));
      } else {
        seeds.addFallback(new ApplicationPropertiesSource(6, mockingDecider));
      }

      seeds.addPrimary(new AssignableTypeGenerator(index, 2, 20));
      seeds.addPrimary(new NumericValueProvider(executor, 4));
      TopScenarioSource lists = new TopScenarioSource(10);

      seeds.addPrimary(new BuiltinRuleProvider(4, executor));

      // Two ObjectProviders are added. This one gets null for the list source and seeds and false
      // for recording, where the later one gets lists, seeds and recordingEnabled.
      seeds.addPrimary(
          new ObjectProvider(
              3,
              executor,
              className,
              index,
              mockingDecider,
              hierarchy,
              null,
              null,
              false,
              providerState));

      // Black-box mode adds the executable generator, which also draws from seeds, ahead of the
      // second ObjectProvider.
      if (blackBoxMode) {
        seeds.addPrimary(new ExecutableGenerator(executor, seeds, typeContext, index, 1));
      }

      seeds.addPrimary(
          new ObjectProvider(
              3,
              executor,
              className,
              index,
              mockingDecider,
              hierarchy,
              lists,
              seeds,
              recordingEnabled,
              providerState));

      // The collecting source receives the null-check and return-value providers, both built over
      // seeds.
      hierarchy.add(
          new NullCheckCandidates(
              executor,
              testCache,
              seeds,
              index));

      hierarchy.add(
          new ReturnValueSeeds(
              executor,
              timeouts.getSoftTimeout().toMillis(),
              seeds));

      lists.add(new TypeCandidateFinder(testCache, index, executor, 3, 10));
      lists.add(new PatternTokenizer(0));

      DistinctScenarioSource groups = new DistinctScenarioSource();
      groups.add(new AmazonS3Generator(executor, index, seeds));
      groups.add(new PropertyGenerator(
          executor,
          index,
          seeds));
      groups.add(new IteratorNextRuleProvider(executor, index, seeds));
      // The JDBC key-holder provider needs the agent config, so it is added only when one was set.
      if (agentConfig != null) {
        groups.add(new JdbcUpdateKeyHolderProvider(executor, agentConfig, seeds));
      }

      StringSeedingDecorator settings = new StringSeedingDecorator(seeds, 11 - 16, 21 + 279);

      // The engine receives the decorated seeds as its MemberProvider, hierarchy as
      // CandidateProvider, lists as ValueProvider and groups as ScopedProvider, with
      // aggressiveMode becoming usesStrictMode.
      return new FuzzTestEngine(
              executor,
              settings,
              hierarchy,
              lists,
              groups,
              mockingDecider,
              index,
              typeContext,
              agentConfig,
              timeouts,
              nameGenerator,
              aggressiveMode,
              testCache,
              recordingFilter,
              providerState)
          .setSandboxed(trackCoverage);
    }

    /**
     * Replaces the default ClassNameFilter supplier; build() calls it once per build.
     */
    public Builder setRecordingFilterSupplier(Supplier<RecordingFilter> recordingFilterSupplier) {
      this.recordingFilterSupplier = recordingFilterSupplier;
      return this;
    }

    /**
     * Decides whether ApplicationPropertiesSource joins seeds as a primary or a fallback, and is
     * passed to the second ObjectProvider.
     */
    public Builder setRecordingEnabled(boolean enabled) {
      this.recordingEnabled = enabled;
      return this;
    }

    public Builder setTimeouts(Timeouts timeouts) {
      this.timeouts = timeouts;
      return this;
    }

    /**
     * Becomes the engine's sandboxed flag, read through isEnabled.
     */
    public Builder setTrackCoverage(boolean flag) {
      trackCoverage = flag;
      return this;
    }

    public Builder enableAggressiveMode(boolean flag) {
      aggressiveMode = flag;
      return this;
    }

    public Builder setMockingDecider(ExpressionPredicate policy) {
      mockingDecider = policy;
      return this;
    }

    public Builder setNameGenerator(StackTraceFilter gen) {
      nameGenerator = gen;
      return this;
    }

    public Builder setFilter(@Nullable Predicate<ClassTypeTerm> filter) {
      this.filter = filter;
      return this;
    }

    public Builder setAgentConfig(@Nullable SpringProxy config) {
      this.agentConfig = config;
      return this;
    }

    /**
     * build() asserts a non-null index, and the default recording filter supplier reads this
     * field.
     */
    public Builder setIndex(@Nullable ClassInfoIndex index) {
      this.index = index;
      return this;
    }

    public Builder enableBlackBoxMode(boolean flag) {
      blackBoxMode = flag;
      return this;
    }
  }
}
