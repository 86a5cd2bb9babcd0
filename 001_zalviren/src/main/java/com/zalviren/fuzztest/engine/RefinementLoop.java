/*
 * Drives a queue-based fuzzing loop for one target method. Seed tests are deduplicated, wrapped as
 * initial actions and queued with a budget. Each dequeued action yields a plan whose test is run
 * under a timeout inside a sandbox. The result is checked against two coverage evaluators and
 * given an incompleteness reason, which decides whether the test is discarded, used to queue
 * further actions, or added to the accumulated tests. The queue, both evaluators, the allFinite
 * flag and the accumulated tests are instance state that persists across refine calls, and refine
 * clears only the queue. When no test has been emitted, refine turns the most telling failure into
 * a thrown BaseException.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.assertion.generator.exclusions.ClassExclusions;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.matching.AnyOfMatcher;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.commons.timing.TimeSeries;
import com.zalviren.cover.commons.timing.TimeSeriesConsumer;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.TestIncompleteMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.sandbox.guard.Sandbox;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.coverage.TirEvaluator;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.mocking2.EmptyMockInvocations;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.translator.TestClassGenerator;
import com.zalviren.util.TirUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * The refinement loop; a fuzzing engine.
 * Consumes {@link Action}s and produces {@link Tir}s.
 * <p>The engine is given an initial set of actions (one per seed test case).
 * Variations are created from these actions and executed; depending on the
 * outcome of each execution, more actions are queued and evaluated.
 * Iteration stops when no action is left in the queue or the run limit is
 * reached.
 */
public class RefinementLoop {
  private static final Logger LOG = LogSupport.getLogger(RefinementLoop.class);
  /**
   * Verbose marker attached to the internal-error lines written by logInternalError.
   */
  private static final Marker LOG_MARKER = LogSupport.getVerboseMarker();

  /**
   * Supplies budgets, timeouts, the profiler, the value store and follow-up cases, and decides
   * whether refine keeps going.
   */
  private final FuzzContext session;

  /**
   * Read from the context's isEnabled. When true, refine stops at the first emitted test that
   * carries no incompleteness message.
   */
  private final boolean stopOnComplete;
  private final Configuration configuration;

  // Iteration state
  private final List<Tir> tirs;
  /**
   * Records coverage only for tests classified as complete. While it has recorded nothing, an
   * initial action is treated as the seed.
   */
  private TirEvaluator firstEvaluator;
  /**
   * Records coverage only for emitted tests. Passing it is what normally lets an exception-free,
   * finished test count as complete.
   */
  private TirEvaluator secondEvaluator;
  // Cleared once an accepted test contains an unsupported call.
  private boolean allFinite = true;

  /**
   * The method being fuzzed.
   */
  private final ArgumentFlags targetMethod;
  /**
   * Holds pending actions, per-action budgets and the tests already run. markSeen returning false
   * makes a repeated test skipped without being executed.
   */
  private ActionQueue iterationState = new ActionQueue();
  /**
   * Only decremented, never reset, so at most three internal errors are logged over the life of
   * this loop.
   */
  private int remainingErrorLogs;

  /**
   * Receives one TimeSeries per profiler group at the end of every refine call.
   */
  private final TimeSeriesConsumer reporter;


  /**
   * Creates a new refinement loop.
   *
   * @param settings
   *        Runner settings.
   * @param context
   *        Overall context, containing various fuzzing objects.
   * @param method
   *        The method being fuzzed.
   * @param secondaryEvaluator
   *        Second evaluator deciding which test cases are interesting.
   * @param reporter
   *        Receives the timing series once a run is done.
   */
  public RefinementLoop(
      FuzzSession.RunnerSettings settings,
      FuzzContext context,
      ArgumentFlags method,
      TirEvaluator secondaryEvaluator,
      TimeSeriesConsumer reporter) {
    this.session = context;
    this.stopOnComplete = context.isEnabled();
    this.tirs = new ArrayList<>();
    this.targetMethod = method;
    // Built by its own create call, independently of the evaluator passed in as the second one.
    this.firstEvaluator = TirEvaluator.create(method.isStatic(), method);
    this.remainingErrorLogs = 3;
    this.secondEvaluator = secondaryEvaluator;
    this.reporter = reporter;
    this.configuration = settings.getConfiguration();
  }

  /**
   * Creates a new refinement loop.
   *
   * @param settings
   *        Runner settings.
   * @param context
   *        Overall context, containing various fuzzing objects.
   * @param method
   *        Refinement loop will generate inputs for this method.
   * @param reporter
   *        Receives the timing series once a run is done.
   */
  public RefinementLoop(
      FuzzSession.RunnerSettings settings,
      FuzzContext context,
      ArgumentFlags method,
      TimeSeriesConsumer reporter) {
    // The second evaluator is built the same way as the first, through a separate create call.
    this(settings, context, method, TirEvaluator.create(method.isStatic(), method),
        reporter);
  }

  /** Returns the fuzzing context. */
  public final FuzzContext getSession() {
    return session;
  }

  /** Returns the tests produced so far. */
  public final List<Tir> getTirs() {
    // Returns the live field, so callers see tests added by later refine calls.
    return tirs;
  }

  /** Removes any seed whose steps equal those of a seed before it in the list. */
  private static void removeRedundantSeeds(List<Tir> tirs) {
    // Compares each seed's steps with those of every earlier seed. For seeds A, B, C where C has
    // the same steps as A, C is collected at i=2, j=0, and A and B stay.
    EqualityChecker equal = new EqualityChecker();
    List<Tir> redundants = new ArrayList<>();
    for (int i = 1; i < tirs.size(); i++) {
      for (int j = 0; j < i; j++) {
        Tir one = tirs.get(i);
        Tir two = tirs.get(j);
        if (TirUtils.equalLists(
            one.getStepList().getSteps(),
            two.getStepList().getSteps(),
            equal)) {
          redundants.add(one);
        }
      }
    }
    // Modifies the caller's list in place, so the seeds list passed to refine shrinks too.
    tirs.removeAll(redundants);
  }

  /**
   * Runs the loop with the given seeds.
   *
   * @param seeds
   *        The seed tests; redundant ones are removed from the list.
   * @param limit
   *        The number of runs allowed after the seed runs.
   * @param initialize
   *        Whether tests with unstubbed calls are still considered.
   * @return the tests produced so far
   */
  @CallsUserCodeUnprotected
  public final List<Tir> refine(final List<Tir> seeds, final int limit,
                        final boolean initialize) {
    // The seed list must hold at least one test. The checks on finalResult below depend on at
    // least one evaluation taking place.
    assert !seeds.isEmpty() : "Refinement loop needs to be called with at least 1 seed";

    removeRedundantSeeds(seeds);

    // Switches the exclusion phase to creating before any test is run.
    com.zalviren.assertion.generator.exclusion.ClassExclusions.setPhase(Phase.CREATING_PHASE);

    // Drops queue state left over from an earlier call. Emitted tests and evaluator records are
    // kept.
    iterationState.clear();

    // Every seed's initial action gets this same budget, computed from the seed count and the run
    // limit.
    final int seedLimit = session.computeBudget(seeds.size(), limit);

    for (final Tir seedTir: seeds) {
      // The queue's size() at the moment of creation is passed to each initial action, before
      // that action is enqueued.
      final InitialAction action =
          new InitialAction(session.getClassLoaderProvider(), seedTir, iterationState.size());
      iterationState.enqueue(action);
      iterationState.addBudget(action, seedLimit);
    }

    // The queue is pruned to a limit of one before its size is taken, and that size plus limit
    // bounds the total number of iterations.
    iterationState.pruneToLimit(1);
    final int originalSize = iterationState.size();

    int iteration = 0;
    // Keeps the first non-null result and replaces it with any later result that has a thrown
    // value. It is only used when nothing is emitted.
    ExecutionResult2 finalResult = null;
    // Iterations whose test was accepted
    final List<Integer> completed = new ArrayList<>();

    // Times the whole loop. The scope closes on every exit from the while loop.
    try (TimeProfiler.Scope tt = session.getTimeProfiler().timeTotal()) {
      // Arm the watchdog with the hard timeout
      WatchdogTimer.reset(session.getTimeouts().getHardTimeout());

      while (true) {
        try (TimeProfiler.Scope pas = session.getTimeProfiler().pruneScope()) {
          // The prune limit shrinks by one per iteration. With originalSize 1 and limit 10,
          // iteration 0 allows 11 queued actions and iteration 4 allows 7.
          iterationState.pruneToLimit(originalSize + limit - iteration);
        }

        if (iterationState.isEmpty()) {
          break;
        }

        final Action action = iterationState.dequeue();
        // A null result means the action only produced more actions. It still uses up one
        // iteration, since the counter rises before the continue.
        final ExecutionResult2 result = varyAndEvaluate(action, iteration, initialize);
        iteration++;

        if (result == null) {
          continue;
        }
        if (finalResult == null) {
          finalResult = result;
        }
        if (result.thrown != null) {
          finalResult = result;
        }

        // Iterations that emitted a test are handed to shouldContinue below.
        if (result.outcome.emitted) {
          completed.add(result.sequence);
        }

        session.getTimeProfiler().recordSplit();

        if (stopOnComplete && result.outcome.emitted && result.outcome.message == null) {
          assert !tirs.isEmpty() : "Expected at least one new tir to have been produced";
          break;
        }

        // Hard cap on iterations. With originalSize 1 and limit 10, the loop stops once the
        // counter reaches 11.
        if (iteration >= originalSize + limit) {
          break;
        }

        // The context may stop early based on the iteration count, the execution times so far and
        // which iterations emitted tests.
        if (!session.shouldContinue(
            iteration,
            limit,
            session.getTimeProfiler().getExecutionTimes(),
            completed)) {
          break;
        }

      }
    }

    {
      final int iterations = iteration;
      // Counts emitted tests with no incompleteness reason, for the debug summary only.
      final long numComplete =
          tirs.stream().filter(tir -> !tir.getIncompletenessReason().isPresent()).count();
      final double totalTime = session.getTimeProfiler().totalSeconds();
      final double msPerIteration = totalTime * 1000 / iterations;

      LOG.debug("Refinement loop done: {} seeds, {}+{} new+accumulated tests, {}+{} tests+partial tests, {}/{} its",
          seeds.size(), completed.size(), tirs.size() - completed.size(), numComplete, tirs.size() - numComplete, iterations, limit);
      AnyOfMatcher.lazyFormat("%.3f", totalTime);
      AnyOfMatcher.lazyFormat("%.1f", msPerIteration);
      // The profiler report is skipped when no runs beyond the seeds were allowed.
      if (limit != 0) {
        session.getTimeProfiler().logReport();
      }
    }

    TimeProfiler profiler = session.getTimeProfiler();
    // One series per profiler group, all sent to the reporter before any exception below can be
    // thrown.
    List<TimeSeriesView> series = new ArrayList<>();
    series.add(new TimeSeries(profiler.tlGroup));
    series.add(new TimeSeries(profiler.uoaGroup));
    series.add(new TimeSeries(profiler.saGroup));
    series.add(new TimeSeries(profiler.aaGroup));
    series.add(new TimeSeries(profiler.mmaGroup));
    series.add(new TimeSeries(profiler.scaGroup));
    for (TimeSeriesView view : series) {
      reporter.accept(view);
    }

    assert finalResult != null : "Refinement loop didn't evaluate any test at all";

    // With nothing emitted, the failure is reported in this order of priority: an execution
    // message, then a thrown value mapped by toLimitationMessage, then an incomplete-test message
    // that wraps the outcome message when one exists.
    if (tirs.isEmpty()) {
      if (finalResult.message != null) {
        throw new BaseException(finalResult.message);
      }
      if (finalResult.thrown != null) {
        BaseMessage message = toLimitationMessage(finalResult.thrown);
        throw new BaseException(message);
      }
      BaseMessage message = new TestIncompleteMessage(
          finalResult.outcome.message != null ? new BaseException(finalResult.outcome.message) : null
      );
      throw new BaseException(message);
    }

    return tirs;
  }

  /**
   * Maps a thrown value to a limitation message. Class-loading failures are diagnosed using the
   * security manager's recorded violations, and a ReflectionException is unwrapped one level and
   * checked again. Policy exceptions yield their cause's message and initializer errors are
   * diagnosed. Anything else becomes a no-non-throwing-inputs message.
   */
  private static BaseMessage toLimitationMessage(Throwable throwable) {
    if (throwable instanceof TypeNotPresentException
        || throwable instanceof NoClassDefFoundError
        || throwable instanceof ClassNotFoundException) {
      return LimitationExceptionUtil.diagnoseClassLoadingException(throwable,
          UserCodeSecurityManager.INSTANCE.getViolations());
    }
    if (throwable instanceof ReflectionException) {
      // Only one level is unwrapped. A null cause reaches NoNonThrowingInputsMessage unchanged.
      throwable = throwable.getCause();
      if (throwable instanceof TypeNotPresentException
          || throwable instanceof NoClassDefFoundError
          || throwable instanceof ClassNotFoundException) {
        return LimitationExceptionUtil.diagnoseClassLoadingException(throwable,
            UserCodeSecurityManager.INSTANCE.getViolations());
      }
      return new NoNonThrowingInputsMessage(throwable);
    }
    if (throwable instanceof ForbiddenByPolicyException) {
      return ((ForbiddenByPolicyException) throwable).getCause().getBaseMessage();
    }
    if (throwable instanceof ExceptionInInitializerError) {
      return LimitationExceptionUtil.diagnoseExceptionInInitializerError(
          (ExceptionInInitializerError) throwable);
    }
    return new NoNonThrowingInputsMessage(throwable);
  }

  /**
   * Turns one action into a plan. If the plan carries a test, runs it, classifies the result, and
   * updates the queue, evaluators and emitted tests. Returns null when the plan has no test, after
   * queueing the plan's actions. Returns a skipped result for a test already seen.
   */
  @Nullable
  private ExecutionResult2 varyAndEvaluate(Action action, int iteration, boolean initialize) {
    ClassExclusions.trace("Iteration {}: Varying test case by {}");

    final Plan plan;
    try (TimeProfiler.Scope ts = session.getTimeProfiler().scopeForCase(action)) {
      plan = action.createPlan(iteration);
    }

    if (!plan.state.isPresent()) {
      iterationState.enqueueAll(plan.actions);
      return null;
    }
    // The incompleteness reason the test inherited from the test it was varied from is cleared.
    plan.state.get().setIncompletenessReason(Optional.empty());

    // This Tir object is the one later added to tirs, so the cleared reason is what an emitted
    // test starts with.
    final Tir caseTir = plan.state.get();
    final boolean isInitialAction = action instanceof InitialAction;

    // Repeated tests are skipped before execution, so they add no coverage and no budget.
    if (!iterationState.markSeen(caseTir)) {
      return new ExecutionResult2(caseTir, iteration, action,
          IncompletenessReasons.skipped());
    }

    final ExecutionResult executionResult;
    try (TimeProfiler.Scope st = session.getTimeProfiler().executionScope()) {
      executionResult = executeTir(caseTir, iteration, isInitialAction);
    }

    // Evaluate test case
    final boolean passesEvaluator = firstEvaluator.isNew(executionResult);
    final boolean passesSecondEvaluator = secondEvaluator.isNew(executionResult);
    // Once allFinite is cleared, this is false for every later test.
    final boolean hasUnsupportedCall =
        allFinite && hasUnsupportedCall(caseTir);

    // True when the run made calls without stubs, judged from the input values and the recorded
    // mock invocations.
    final boolean nonStaticallyNeutral =
        UnstubbedCalls.anyUnstubbedCalls(caseTir, executionResult.inputValues,
            executionResult.mockInvocations, session.getTypeResolver());

    final IncompletenessReasons reason;
    // A timeout in the arrange or act section discards the test
    if (executionResult.message instanceof TimeoutInArrangeOrActSectionMessage) {
       reason = IncompletenessReasons.skipped();
    }
    // Spring context and temporary file problems are only reported for the
    // initial action; otherwise the test is discarded
    else if (executionResult.message instanceof SpringContextCreationMessage
        || executionResult.message instanceof SpringBeanLookupMessage
        || executionResult.message instanceof TemporaryFilesCreatedButNotDeletedMessage) {
      reason = isInitialAction
          ? IncompletenessReasons.completeWith(executionResult.message)
          : IncompletenessReasons.skipped();
    }

    // All other kinds of BaseMessage-s are logged and the test is discarded
    else if (executionResult.message != null) {
      // Output is capped by remainingErrorLogs. The test is discarded whether or not it is logged.
      logInternalError(caseTir, executionResult.message);
      reason = IncompletenessReasons.skipped();
    }
    // Discard tests with excluded exceptions
    else if (ClassExclusions.isExcluded(executionResult.fatalError)) {
      reason = IncompletenessReasons.skipped();
    }
    else if (ClassExclusions.isExcluded(executionResult.exception)) {
      reason = IncompletenessReasons.skipped();
    } else {
      // An initial action counts as the seed as long as the first evaluator has recorded nothing.
      final boolean isTheSeed = isInitialAction && firstEvaluator.isEmpty();

      // A test that adds coverage to neither evaluator, is not the seed and has no unsupported
      // call is marked incomplete.
      if (!passesEvaluator && !passesSecondEvaluator && !isTheSeed && !hasUnsupportedCall) {
        reason = IncompletenessReasons.incomplete();
      }
      else if (executionResult.fatalError != null) {
        // A fatal error is reported as a limitation only for a reportable error on the seed.
        // Otherwise the test is not emitted.
        reason = ClassExclusions.isReportable(executionResult.fatalError) && isTheSeed
            ? IncompletenessReasons
            .completeWith(toLimitationMessage(executionResult.fatalError))
            : IncompletenessReasons.notEmitted();

      } else if (!nonStaticallyNeutral || initialize) {
        // Marks tests that made unstubbed calls while the non-void target returned null. Such
        // tests are not emitted, even where they would otherwise count as complete.
        final boolean isMissingVoidStub = nonStaticallyNeutral
            && !targetMethod.getReturnType().equals(TypeTerms.voidType)
            && executionResult.returnValue == null;

        // Complete requires no exception, a finished run, and either new coverage for the second
        // evaluator or an unsupported call.
        if (executionResult.exception == null && (passesSecondEvaluator || hasUnsupportedCall)
            && executionResult.finished) {
          if (isMissingVoidStub) {
            reason = IncompletenessReasons.notEmitted();
          } else {
            reason = IncompletenessReasons.complete();
          }
        } else if (executionResult.exception == null && isTheSeed && executionResult.finished) {
          if (isMissingVoidStub) {
            reason = IncompletenessReasons.notEmitted();
          } else {
            reason = IncompletenessReasons.complete();
          }
        } else if ((executionResult.exception != null)
                   && !(caseTir.getActStep().getMethod()
            .getName()
            .equals("perform")
                        && caseTir.getActStep().getMethod()
            .getDefiningType()
            .getRawClass()
            .getName()
            .equals("org.springframework.test.web.servlet.MockMvc"))
                   && !nonStaticallyNeutral
        ) {
          // Reached only for an exception that was not raised through MockMvc.perform, in a run
          // without unstubbed calls. The declaring class name is passed to isThrownBy.
          final String targetMethodName = targetMethod.getDeclaringType().getRawClass().getName();
          // Expected only if isThrownBy holds and findCause finds none of NullPointerException,
          // AssertionError, ClassCastException or IndexOutOfBoundsException. An expected exception
          // is complete only with new coverage for the second evaluator.
          final boolean isExpectedException =
              ClassExclusions.isThrownBy(targetMethodName, executionResult.exception)
              && !( ClassExclusions.findCause(executionResult.exception,
                  NullPointerException.class).isPresent()
                  || ClassExclusions.findCause(executionResult.exception,
                      AssertionError.class).isPresent()
                  || ClassExclusions.findCause(executionResult.exception,
                      ClassCastException.class).isPresent()
                  || ClassExclusions.findCause(executionResult.exception,
                      IndexOutOfBoundsException.class).isPresent()
              );

          if (isExpectedException) {
            reason = passesSecondEvaluator
                ? IncompletenessReasons.complete()
                : IncompletenessReasons.notEmitted();
          } else if (executionResult.exception instanceof ForbiddenByPolicyException
              && !session.getStackTraceFilter().hasRelevantFrame(executionResult.exception)) {
            // Policy violations with no relevant stack frame are not emitted.
            reason = IncompletenessReasons.notEmitted();
          } else if (ClassExclusions.isReportable(executionResult.exception)) {
            // Other reportable exceptions are emitted with a limitation message derived from the
            // exception.
            reason = IncompletenessReasons
                .completeWith(toLimitationMessage(executionResult.exception));
          } else {
            reason = IncompletenessReasons.notEmitted();
          }
        } else {
          reason = isMissingVoidStub || isTheSeed
              ? IncompletenessReasons.notEmitted()
              : IncompletenessReasons.notEmitted();
        }
      } else {
        // Tests with unstubbed calls are not emitted unless refine was called with initialize set.
        reason = IncompletenessReasons.notEmitted();
      }
    }

    // Bundles the reason with recorded values, inputs, mock calls and any exception or message,
    // for use by refine and by the context's scoring.
    final ExecutionResult2 result =
        new ExecutionResult2(caseTir, iteration, action,
            reason, executionResult.recordedValues,
            executionResult.inputValues, executionResult.mockInvocations, executionResult.exception,
            executionResult.message, executionResult.nullPointerSeen);

    if (result.outcome.unsupported) {
      // Discarded tests are not used any further
    } else {
      if (result.outcome.complete) {
        // Only complete tests add coverage to the first evaluator, queue their plan's follow-up
        // actions and store their recorded values under a request for the tested type.
        firstEvaluator.record(executionResult);
        iterationState.enqueueAll(plan.actions);
        session.getValueStore().storeValues(
            ValueRequest.builder(
                5,
                result.testCase.getMutType().getDefiningType())
                .setContext(result.testCase).build(),
            result.recordedValues);
      }
      // Every test that is not discarded asks the context for further cases and adds a score-based
      // budget to the root of the result's spec.
      iterationState.enqueueAll(session.findCases(result));
      iterationState.addBudget(result.spec.getRoot(), session.scoreStep(result));

      if (result.outcome.emitted) {
        secondEvaluator.record(executionResult);

        final Tir tirToAdd = plan.state.get();
        // After the first emitted test that contains an unsupported call, later tests lose the
        // unsupported-call exemption.
        allFinite = allFinite && !hasUnsupportedCall(tirToAdd);
        if (result.outcome.message == null) {
          assert !tirToAdd.getIncompletenessReason().isPresent() :
              "No reasons inherited";
        } else {
          tirToAdd.withIncompletenessReason(result.outcome.message);
        }
        // The emitted test is the plan's own Tir instance.
        tirs.add(tirToAdd);

        Object[] logArgs = {
            result.outcome.message == null ? "complete" : "incomplete",
            result.sequence,
            result.spec.toString(),
            tirs.size(),
            result.outcome.message == null
                ? ""
                : AnyOfMatcher.lazyFormat("Incompleteness reason: %s", result.outcome.message)};
      }
    }
    return result;
  }

  /**
   * True when any step is an unsupported call. An empty step list gives false.
   */
  private static boolean hasUnsupportedCall(Tir tir) {
    return tir.getStepList().getSteps().stream().anyMatch(Step::isUnsupportedCall);
  }

  /**
   * Logs an internal error together with the generated test source, at most remainingErrorLogs
   * times. If the source cannot be generated, a BaseException is raised, and neither
   * varyAndEvaluate nor refine catches it.
   */
  private void logInternalError(final Tir tir,
                                final BaseMessage errorMessage) {
    if (remainingErrorLogs <= 0) {
      return;
    }

    --remainingErrorLogs;

    LOG.info(LOG_MARKER, "Internal error when executing a test, "
                         + "ignoring and continuing");

    final String testSource;
    try {
      testSource =
          TestClassGenerator.generate(
          configuration.getTestFramework(), new TestCase(tir, null));
    } catch (Exception e) {
      LOG.debug("Unable to write Java source of " + tir, e);
      throw new BaseException(
          new UnexpectedMessage("Unable to write test Java source: ", e));
    }

    LOG.info(LOG_MARKER, "The test:{}{}",
        System.lineSeparator(),
        testSource);
    LOG.info(LOG_MARKER, "The error:{}{}",
        System.lineSeparator(),
        errorMessage);
  }

  /**
   * Runs one test under a timeout: the initial execution timeout for initial actions and the soft
   * timeout otherwise. The caller's MDC logging context is carried into the code the executor
   * runs.
   */
  @CallsUserCodeUnprotected
  private ExecutionResult executeTir(Tir testCase,
                                     int iteration,
                                     boolean isInitialExecution) {
    final long timeoutMillis = isInitialExecution
        ? session.getTimeouts().getInitialExecutionTimeout().toMillis()
        : session.getTimeouts().getSoftTimeout().toMillis();

    Object[] logArgs = {iteration, timeoutMillis, System.lineSeparator(), testCase};

    try {
      // Created before execution so that its recorded values and mock invocations can be read
      // afterwards.
      final InvocationHelper testHelper = session.createInvocationHelper(testCase);
      // Copied here and restored inside the lambda. A null map is not restored.
      final Map<String, String> contextMap = MDC.getCopyOfContextMap();
      final com.zalviren.tir.executor.ExecutionResult executionResult =
          SafeTimedExecutor.<com.zalviren.tir.executor.ExecutionResult>run(timeoutMillis,
              () -> {
                if (contextMap != null) {
                  MDC.setContextMap(contextMap);
                }

                return TirExecutor.execute(
                    testCase,
                    -1,
                    testHelper,
                    false,
                    true,
                    false,
                    true);
              },
              WrapExceptionsInBaseException::run, null);

      Sandbox.assertNoTemporaryFilesLeft();

      // Path counters are read from the global coverage runtime at this point. The message slot is
      // null for a normal run.
      return new ExecutionResult(testHelper.getRecordedValues(),
          testHelper.getInvocationRecorder().getMockMethodInvocations(),
          executionResult.getStepValues(),
          executionResult.returnValue,
          executionResult.mutThrowable,
          executionResult.arrangeThrowable,
          null,
          executionResult.valuesByStep,
          EdgeCoverageRuntime.getPathCounters(),
          executionResult.getSucceeded(),
          executionResult.nullPointerCaught);
    } catch (InvalidTirException e) {
      // An invalid TIR cannot be fuzzed
      throw new BaseException(
          new UnexpectedMessage("Cannot fuzz invalid TIR", e));
    } catch (BaseException e) {
      // A failure carried as a BaseException becomes a result with only its message, empty mock
      // invocations, an empty value map and the current path counters. varyAndEvaluate then
      // discards or reports it according to the message type.
      return new ExecutionResult(
          null,
          new EmptyMockInvocations(),
          null,
          null,
          null,
          null,
          e.getBaseMessage(),
          Collections.emptyMap(),
          EdgeCoverageRuntime.getPathCounters(),
          false,
          false);
    } finally {
      // Files created during the test are deleted on every path, including when an exception is
      // thrown.
      Sandbox.deleteCreatedFiles();
    }
  }
}
