package com.zalviren.assertion.generator.core;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.symbolic.opcodes.EffectHandler;
import com.zalviren.cover.agent.InjectedClockRuntime;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.TimeSensitiveAssertionMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.Act;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.executor.ExecutionResult;
import com.zalviren.tir.executor.TirExecutor;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * This class is responsible of keeping state during an assertion generation iteration.
 */
public class AssertionContext {
  private static final Logger logger = LogSupport.getLogger(AssertionContext.class);

  /**
   * Builds an {@link AssertionContext} bootstrapping initial values.
   * @param tir provides an initial model for tracking an execution.
   * @param backendProvider provides a backend for executing.
   * @param strategy produces the observers and decides on values to be used.
   * @param userCodeInformation information about the user code being tested.
   * @param label used to identify this context; ignored when null.
   */
  public static AssertionContext create(
      final Tir tir,
      final HelperFactory backendProvider,
      final EffectHandler strategy,
      final ClassInfoIndex userCodeInformation,
      final String label) {
    // With a null label the context keeps its initial label.
    final AssertionContext context =
        new AssertionContext(
            tir, backendProvider, strategy, userCodeInformation, new TaskComparator());
    if (label != null) {
      context.label = label;
    }
    return context;
  }

  /**
   * Initializes this instance with starting data.
   * @param tir provides an initial model for tracking an execution.
   * @param backendProvider provides a backend for executing.
   * @param strategy produces the observers and decides on values to be used.
   * @param userCodeInformation information about the user code being tested in this session
   * @param comparator used to sort enqueued tasks to determine which one to execute.
   */
  private AssertionContext(
      final Tir tir,
      final HelperFactory backendProvider,
      final EffectHandler strategy,
      final ClassInfoIndex userCodeInformation,
      final TaskComparator comparator) {
    this.tir = Objects.requireNonNull(tir, "Initial TIR must not be null");
    // Checked only when assertions are enabled. Later code relies on at least one act step.
    assert !tir.getActSteps().isEmpty() : "Initial TIR must have an act step";
    this.runtime = tir.getTypeFactory();
    this.tirContext = TestTirBuilder.createAtEnd(this.runtime, tir);
    this.backendProvider =
        Objects.requireNonNull(backendProvider, "BackendProvider must not be null");
    this.strategy = Objects.requireNonNull(strategy, "Strategy must not be null");
    this.pendingTasks = new PriorityQueue<>(comparator);
    this.userCodeInformation =
        Objects.requireNonNull(userCodeInformation, "userCodeInformation must not be null");
    this.traceModel = tir.getSnapshot();

    List<Step> steps;
    // Assert steps already in relevant snapshot entries are replayed before the listener is
    // registered. This way the strategy also sees steps that existed at construction. At this
    // point no task is running, so each step gets a task built by forStep.
    if (!(steps = this.traceModel.getActs().stream()
        .filter(Act::isRelevant)
        .flatMap(entry -> entry.getBody().getSteps().stream())
        .collect(Collectors.toList())).isEmpty()) {
      steps.forEach(this::onStep);
    }
    // From here on, every step added through tirContext reaches onStep.
    this.tirContext.addListener(this::onStep);
  }

  /**
   * Add another steps to our generation queue.
   */
  public final void enqueue(final GenerationTask task) {
    this.pendingTasks.add(task);
  }

  /**
   * Pick the next task to execute.
   */
  @Nullable
  public final GenerationTask dequeue() {
    // Returns null when the queue is empty. Order comes from the comparator, and the order among
    // equal tasks is unspecified.
    return this.pendingTasks.poll();
  }

  /**
   * @return true if there are task still in the queue.
   */
  public final boolean hasPendingTasks() {
    if (!this.pendingTasks.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Push a new task on top of the stack.
   */
  public final void pushTask(final GenerationTask task) {
    GenerationTask top;
    // Only pushing the task that is already on top is rejected, and only when assertions are
    // enabled. The same task deeper in the stack is accepted.
    assert task != (top = this.currentTasks.peek()) : String.format("Expected %s != %s", task, top);
    this.currentTasks.push(task);
  }

  /**
   * Pops the given task from the stack.
   */
  public final void popTask(final GenerationTask previousTask) {
    // Pushes and pops must pair up. Popping an empty stack throws NoSuchElementException before
    // the assert runs.
    final GenerationTask top = this.currentTasks.pop();
    assert top == previousTask
        : "Misuse of currentTasks stack detected: " + top + " != " + previousTask;
  }

  /**
   * Hands an assert step to the strategy, together with the current task
   * or a new task for the step when no task is running.
   */
  public void onStep(final Step step) {
    if (step.getKind().isAssert()) {
      GenerationTask task;
      // Steps added while no task is running get a fresh task, so the strategy always receives a
      // non-null task.
      if ((task = this.currentTasks.peek()) == null) {
        task = GenerationTask.create(null, step);
      }
      this.strategy.recordAssertion(step, task, this);
    }
  }

  /**
   * @param step a step we want to check if it is tracked.
   * @return true if the step is contained in the trace model.
   */
  public final boolean isTracked(final Step step) {
    return this.traceModel.containsStep(step);
  }

  /**
   * @param step is it a step that we explicitly asked to generate an observer for?.
   * @return true if it is one of the act steps of the initial tir.
   */
  public final boolean isInitialStep(final Step step) {
    return this.tir.getActSteps().contains(step);
  }

  /**
   * @return true if any of the steps in the tir calls `method`.
   */
  public final boolean tirCallsMethod(final Method method) {
    return this.tir.getActSteps().stream()
        .anyMatch(actStep -> method.equals(actStep.getInvocation().getExecutable()));
  }

  /**
   * @return true if tir contains any invocation step, false otherwise.
   */
  public final boolean hasInvocation() {
    return this.tir.getActSteps().stream()
        .anyMatch(actStep -> actStep instanceof ConstructorExpression);
  }

  /**
   * @return the act steps of the tir.
   */
  public final List<ActStep> getSteps() {
    return this.tir.getActSteps();
  }

  /**
   * @return all steps that were found after act step to the end of the tir.
   */
  public final List<Step> getRemainingSteps() {
    final int actIndex = this.tir.getActIndex();
    final List<Step> steps = this.tir.getStepList().getSteps();
    // This is a view backed by the step list, not a copy. Structural changes to the step list make
    // an older view fail on use. When the act step is last, the view is empty.
    return steps.subList(actIndex + 1, steps.size());
  }

  /**
   * @return current representation of this test case.
   */
  public final Tir getTir() {
    return this.tir;
  }

  /**
   * Records the state of an object that has been explored.
   */
  public final void recordState(final GenerationTask task) {
    this.objectStates.put(task.getObject(), new ObjectVisitInfo(task.getVariable(), 1, 0));
  }

  /**
   * @return Map from object instances to what has been visited (access + time).
   */
  public final Map<Object, ObjectVisitInfo> getObjectStates() {
    // Read-only, but later changes to the states still show through.
    return Collections.unmodifiableMap(this.objectStates);
  }

  /**
   * @return set of access that has been recorded.
   */
  public final Set<Access> getAccesses() {
    // Returns the live set. clearAccesses replaces the set, so a reference obtained earlier keeps
    // the old contents.
    return this.accesses;
  }

  /**
   * @return number of executions that have been done.
   */
  public final int getExecutionCount() {
    return this.executionCount;
  }

  /**
   * @return the runtime obtained from the type factory of the initial tir.
   */
  public final ClassLoaderProvider getExecutor() {
    return this.runtime;
  }

  /**
   * @return provides a context for building steps in the TIR in a test case manner.
   */
  public final TestTirBuilder getTirContext() {
    return this.tirContext;
  }

  /**
   * Information on user code being tested in the current session.
   */
  public final ClassInfoIndex getUserCodeInformation() {
    return this.userCodeInformation;
  }

  /**
   * Label used to identify this context.
   */
  public final String getLabel() {
    return this.label;
  }

  /**
   * @return the default execution timeout.
   */
  public static Duration getTimeout() {
    return DEFAULT_TIMEOUT;
  }

  /**
   * @return an effect handler that decided which kind of assertion we prefer on the object.
   */
  public final EffectHandler getStrategy() {
    return strategy;
  }

  /**
   * @return the score the strategy gives to the task.
   */
  public final int scoreOf(final GenerationTask task, final int depth) {
    return this.strategy.scoreOf(task);
  }

  /**
   * @return the current observer being processed, if present.
   */
  public final Optional<FactoryMethodProvider> getObserver() {
    return Optional.ofNullable(this.observer);
  }

  /**
   * @return the position of the step in the step list, or -1 if absent.
   */
  public int indexOfStep(final Step step) {
    // Uses equals and returns the first match.
    return this.tir.getStepList().getSteps().indexOf(step);
  }


  /**
   * Replaces the recorded object states with the given ones.
   */
  public final AssertionContext withObjectStates(final Map<Object, ObjectVisitInfo> states) {
    // Keys are compared by identity, so equal but distinct objects stay separate entries.
    this.objectStates.clear();
    this.objectStates.putAll(states);
    return this;
  }

  /**
   * Declare the a set of access that have been done already; null is ignored.
   */
  public final AssertionContext withAccesses(final @Nullable Set<Access> accesses) {
    if (accesses == null) {
      return this;
    }
    this.accesses = ObjectVisitInfo.expandAccesses(accesses);
    return this;
  }

  /**
   * Updates the observer to the current state which is working on the current stack of tasks.
   */
  public final AssertionContext withObserver(final @Nullable FactoryMethodProvider observer) {
    this.observer = observer;
    return this;
  }

  /**
   * Increases the count of executions.
   */
  public final void incrementExecutionCount() {
    this.executionCount++;
  }

  /**
   * Adds a new class which will be excluded from the model.
   */
  public final void addExcludedClass(final Class<?> clazz) {
    // Matching is by name, so same-named classes from different class loaders are all excluded.
    this.classNames.add(clazz.getName());
  }

  /**
   * Excludes data types from being visited.
   * @return true if this type should be excluded.
   */
  public boolean isExcludedClass(final Class<?> clazz) {
    return this.classNames.contains(clazz.getName());
  }

  /**
   * @return true if there was no access recorded yet.
   */
  public final boolean hasNoAccesses() {
    return this.accesses.isEmpty();
  }

  /**
   * Discards the recorded accesses.
   */
  public final void clearAccesses() {
    // Replaces the set rather than clearing it, so sets handed out earlier are not emptied.
    this.accesses = new LinkedHashSet<>();
  }

  /**
   * Add the passed component to the set of known accesses.
   */
  public final void addAccess(final GenerationTask task) {
    this.accesses.add(ObjectVisitInfo.ofData(task.getObject()));
  }

  /**
   * Marks invariance as asserted and records every non-static, non-final field
   * of the object and of its superclasses as accessed.
   */
  public final void recordAccessedFields(final @Nullable Object data) {
    // The invariance flag is set even when data is null.
    this.tir.setInvarianceAsserted(true);
    if (data == null) {
      return;
    }
    Class<?> clazz;
    if ((clazz = data.getClass()).isPrimitive()) {
      return;
    }
    // Walks from the runtime class up through every superclass. Sorting makes the recorded order
    // repeatable.
    while (clazz != null) {
      for (final Field field : ReflectionUtils.getDeclaredFieldsSorted(clazz)) {
        // A field whose modifiers cannot be read is skipped instead of aborting the walk.
        try {
          if (field.isEnumConstant()
              || field.isSynthetic()
              || Modifier.isStatic(field.getModifiers())
              || Modifier.isFinal(field.getModifiers())) {
            continue;
          }
        } catch (final RuntimeException ex) {
          continue;
        }

        // Only non-public fields of classes with known user-code fields are made accessible. If
        // that fails, for example when a module refuses access, the field is skipped and no access
        // is recorded.
        if (!Modifier.isPublic(field.getModifiers())
            && !this.userCodeInformation.methodsOf(clazz.getName()).isEmpty()) {
          try {
            field.setAccessible(true);
          } catch (RuntimeException ex) {
            continue;
          }
        }
        this.accesses.add(new Access(data, field.getName()));
      }
      clazz = clazz.getSuperclass();
    }
  }

  /**
   * @return true if the step is an equality assert whose left side is a null immediate value.
   */
  public static boolean isNullInvarianceStep(final Step step) {
    if (!(step instanceof AssertEquals)) {
      return false;
    }
    AssertEquals assertEquals;
    if (!((assertEquals = (AssertEquals) step).getExpected() instanceof ImmediateExpression)) {
      return false;
    }
    ImmediateExpression immediate;
    return (immediate = (ImmediateExpression) assertEquals.getExpected()).isNull();
  }

  /**
   * Compute values using effect handler and prune tir based on the result.
   */
  public final Map<Step, Exclusion> computeExclusions(
    final boolean shouldChooseValues,
    final Set<Step> preFiltered) {
    final Map<Step, Exclusion> exclusions = new LinkedHashMap<>();
    /* Narrows the search space by excluding some branches of the tree a-priory. */
    if (shouldChooseValues) {
      final Map<Step, Exclusion> choices = this.strategy.computeValues(this, preFiltered);
      exclusions.putAll(choices);
      // Removes every assert step that the strategy did not mark E_NONE, including steps it gave
      // no entry at all.
      pruneSteps(item ->
        !Optional.ofNullable(choices.get(item)).map(Exclusion.E_NONE::equals).orElse(false));
    } else {
      // Every pre-filtered step is recorded as E_FAILURE. Only those that are assert steps are
      // removed from the step list.
      preFiltered.forEach(e -> exclusions.put(e, Exclusion.E_FAILURE));
      pruneSteps(preFiltered::contains);
    }
    /* When invariance was asserted and some other assert remains, null invariance asserts are removed. */
    final List<Step> invariantStep = !this.tir.isInvarianceAsserted()
      ? Collections.emptyList() : getRemainingSteps().stream().noneMatch(step ->
          step.getKind().isAssert() && !isNullInvarianceStep(step))
            ? Collections.emptyList() : getRemainingSteps().stream()
            .filter(AssertionContext::isNullInvarianceStep)
            .collect(Collectors.toList());
    // invariantStep is a collected copy, so removing from the step list while iterating it is
    // allowed. It is filled only when invariance was asserted and some assert other than a
    // null-invariance one remains. If only null-invariance asserts remain, they are kept. The
    // E_NULL_INVARIANCE entry replaces any earlier exclusion for the same step.
    invariantStep.forEach(step -> {
      exclusions.put(step, Exclusion.E_NULL_INVARIANCE);
      this.tir.getStepList().removeStep(step);
    });
    return exclusions;
  }

  private void pruneSteps(final Predicate<Step> filter) {
    // Non-assert steps are never removed, whatever the filter says.
    this.tir.getStepList().removeStepsIf(item -> item instanceof AssertionStep && filter.test(item));
  }

  /**
   * Compute the assertions to be added to the current TIR in order to bake-in
   * the expectations of effects on variables. It returns the set of assert steps
   * produced by the executions.
   */
  @CallsUserCodeUnprotected
  public final Set<Step> computeAssertions(final long timeout) {
    // One helper serves all the runs below.
    final InvocationHelper helper =
      this.backendProvider.createHelper(this.tir.getClassInfo(), this.tir.getDiAttribute(),
          this.tir.getMutType().getDefiningType(),
          new SingleClassFilter(this.tir.getMutType().getDefiningType().getRawClass()));

    /* The test is run once with a past clock and once with a future clock. */
    final ExecutionResult before =
      runWithClock(InjectedClockRuntime.InjectedClock::pastValidation, tir, helper, timeout);
    WatchdogTimer.stop();
    final ExecutionResult after =
      runWithClock(InjectedClockRuntime.InjectedClock::futureValidation, tir, helper, timeout);
    // This is the union of the past-clock and future-clock runs.
    final Set<Step> assertions =
      Stream.of(before, after).map(checks -> checks.failedAssertions).flatMap(Collection::stream)
        .collect(CollectorUtils.toSet());

    /* When assertions were found the test is run again with the observation clock,
     * and assertions missing from that run mark the test as time sensitive. */
    if (!assertions.isEmpty()) {
      WatchdogTimer.stop();
      final ExecutionResult middle =
        runWithClock(InjectedClockRuntime.InjectedClock::observation, tir, helper, timeout);
      if (assertions.stream().anyMatch(stp -> !middle.failedAssertions.contains(stp))) {
        this.tir.withIncompletenessReason(new TimeSensitiveAssertionMessage());
      }
      assertions.addAll(middle.failedAssertions);
    }
    // Identity-hash asserts left in the test but not produced by any run are kept when they match
    // either the past-clock or future-clock run.
    getRemainingSteps()
      .stream()
      /* Assertions on identity hash codes are kept as well. */
      .filter(stp -> !assertions.contains(stp))
      .filter(stp -> isIdentityHashAssert(stp, before) || isIdentityHashAssert(stp, after))
      .forEach(assertions::add);
    return assertions;
  }

  private static boolean isIdentityHashAssert(final Step step, final ExecutionResult result) {
    if (!(step instanceof AssertEquals)) {
      return false;
    }
    AssertEquals assertEquals;
    if (!((assertEquals = (AssertEquals) step).getExpected() instanceof ImmediateExpression)
        || !(assertEquals.getActual() instanceof InstanceMethodExpression)) {
      return false;
    }
    ImmediateExpression immediate;
    if ((immediate = (ImmediateExpression) assertEquals.getExpected()).isNull()) {
      return false;
    }
    final InstanceMethodExpression instance = (InstanceMethodExpression) assertEquals.getActual();
    // A missing target is expected only when the run failed. Such a step never counts as an
    // identity-hash assert.
    if (!result.valuesByStep.containsKey(instance.getReceiver())) {
      assert !result.getSucceeded()
          : "Invariant failure: After successful execution all objects must appear in Executor's state.";
      return false;
    }
    final Object rawValue = immediate.getRawValue();
    final Object targetValue = result.valuesByStep.get(instance.getReceiver());
    final int hash = System.identityHashCode(targetValue);
    // For strings, the hex form of the hash may appear anywhere in the literal. For example, hash
    // 255 gives "ff", which matches "Foo@ff".
    if (immediate.getType().equals(TypeTerms.stringType)) {
      return rawValue.toString().contains(Integer.toHexString(hash));
    } else if (Number.class.isAssignableFrom(rawValue.getClass())) {
      // Boxed equals is type-sensitive, so only an Integer literal can match. For example, a Long
      // 42 is not equal to Integer 42.
      return rawValue.equals(hash);
    }
    return false;
  }

  private static ExecutionResult runWithClock(
    final Supplier<InjectedClockRuntime.InjectedClock> clock,
    final Tir tir, final InvocationHelper helper, final long timeout) {
    // The injected clock is closed when the run ends, including when it throws.
    try (InjectedClockRuntime.InjectedClock injectedClock = clock.get()) {
      return TirExecutor.executeWithTimeout(
          tir, -1, helper, false, true, false, true, timeout);
    }
  }

  /**
   * Default execution timeout.
   */
  private static final Duration DEFAULT_TIMEOUT = Duration.ofMillis(500);

  /**
   * Label identifying this context.
   */
  private String label = "";

  /**
   * Type names that have been excluded.
   */
  private final Set<String> classNames = new LinkedHashSet<>();

  /**
   * Tasks waiting to be executed, ordered by the comparator.
   */
  private final PriorityQueue<GenerationTask> pendingTasks;

  /**
   * Stack that track the generation tasks in order of invocation.
   * So the bottom of the stack is the first task to be invoked and
   * the top is the last one to be executed.
   */
  private final Deque<GenerationTask> currentTasks = new LinkedList<>();

  /**
   * Information about the user code being tested in this session.
   */
  private final ClassInfoIndex userCodeInformation;

  /**
   * Maps the variable/time where they were inspected.
   */
  private final Map<Object, ObjectVisitInfo> objectStates = new IdentityHashMap<>();

  /**
   * Set of past accesses that have been explored.
   */
  private Set<Access> accesses = new LinkedHashSet<>();

  /**
   * Number of executions done so far.
   */
  private int executionCount = 0;

  /**
   * TIR used to spawn any pending task and keep track of the current state.
   */
  private final Tir tir;

  /**
   * Snapshot of the initial TIR.
   */
  private final Snapshot traceModel;

  /**
   * Strategy used to decide what to keep and what to discard.
   */
  private final EffectHandler strategy;

  /**
   * Backend used to run the executions.
   */
  private final HelperFactory backendProvider;

  /**
   * Runtime obtained from the type factory of the initial TIR.
   */
  private final ClassLoaderProvider runtime;

  /**
   * Provides a TirBuilder that already has the external information required to bind.
   */
  private final TestTirBuilder tirContext;

  /**
   * Observer currently being processed.
   */
  @Nullable private FactoryMethodProvider observer;
}
