/*
 * Turns one step of a TIR into the list of follow-up actions that could change it, and returns
 * them as a plan instead of a new TIR. Depending on the step's kind, it gathers replacement
 * values, new calls and field assignments for constructed objects, and stub answers for replayable
 * mocks, and it adds whatever the supplied ActionGenerators emit. Value and member lookups go
 * through the FuzzContext providers, and each candidate's rank is added to this action's rank. The
 * execution result supplies the test case, the recorded values and mock invocations used to find
 * unstubbed calls, and the budgets handed to the new actions.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.Triple;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.ExecutionResult2;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.fuzztest.engine.TimeProfiler;
import com.zalviren.fuzztest.generators.FieldValueSpec;
import com.zalviren.fuzztest.generators.MethodScenarioFinder;
import com.zalviren.fuzztest.generators.RankedMethod;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.RankedValue;
import com.zalviren.fuzztest.generators.ReflectiveCandidateFinder;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.fuzztest.stubs.TypeChecks;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TirUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * An action that expands one step of the TIR into the follow-up actions that can be applied
 * to it.
 */
public class ExpandAction extends StepAction {

  static {
    LogSupport.getLogger(ExpandAction.class);
  }

  /**
   * The step being expanded; its identity is also stored as the base class's step, so candidate
   * actions built here target the same step.
   */
  private Step term;

  /**
   * Outcome of running the parent TIR; read for the replay check, the unstubbed-call search, and,
   * in the constructor, the spec's root and budgets.
   */
  private final ExecutionResult2 executionResult;

  private final FuzzContext fuzzContext;

  /**
   * Extra searches run after the built-in expansions; each one appends straight into the result
   * list.
   */
  private final ActionGenerator[] generators;

  /**
   * Most base-class values come from the execution result: its sequence fills both the test index
   * and sequence slots, its spec supplies the root action and the budgets map, and the step
   * identity is taken from term.
   */
  public ExpandAction(
      ClassLoaderProvider clp,
      Tir tir,
      int parentIndex,
      int sequence,
      Step term,
      int rank,
      int numMutations,
      ExecutionResult2 executionResult,
      FuzzContext fuzzContext,
      ActionGenerator ... generators) {

    super(
        clp,
        tir,
        executionResult.sequence,
        parentIndex,
        executionResult.sequence,
        executionResult.spec.getRoot(),
        sequence,
        rank,
        numMutations,
        executionResult.spec.getBudgets(),
        term.getIdentity());

    this.term = term;

    this.executionResult = executionResult;
    this.fuzzContext = fuzzContext;
    this.generators = generators;
  }

  /**
   * The plan wraps the list of candidate actions found for term; numMutations is forwarded to
   * every action built.
   */
  @Override
  public final Plan createPlan(int numMutations) {
    return new Plan(expandTerm(term, numMutations));
  }

  private List<Action> expandTerm(Step term, int numMutations) {
    final List<Action> result = new ArrayList<>();

    // Once the TIR has 400 or more steps beyond its act steps, no follow-ups are produced, which
    // keeps tests from growing further.
    if (tir.getStepList().size() - tir.getActSteps().size() >= 400) {
      return result;
    }

    // Both immediate values and array literals are expanded by replacement, so both are timed
    // under the ReplaceStep label.
    try (TimeProfiler.Scope replaceScope = fuzzContext.getTimeProfiler().scopeForClass(ReplaceStep.class)) {
      if (term instanceof ImmediateExpression) {
        result.addAll(expandMethods(term, numMutations));
      }

      if (term instanceof ArrayLiteral) {
        ArrayLiteral l = (ArrayLiteral) term;
        // Drops a replacement that is itself an array literal with the same number of elements:
        // replacing [a, b] by a two-element literal is filtered out, while a three-element literal
        // or a non-array value is kept.
        result.addAll(expandFiltered(l, after -> {
          if (after.member.getResult() instanceof ArrayLiteral) {
            return l.getElements().size() != ((ArrayLiteral) after.member.getResult()).getElements()
                .size();
          } else {
            return true;
          }
        }, numMutations));
      }
    }

    if (term instanceof ConstructorExpression || term instanceof StaticMethodExpression) {
      result.addAll(expandObject((ActStep) term, numMutations));
    }

    // A replayable step gets stub actions; only when it isn't replayable does a mock instance fall
    // back to plain value replacement.
    if (fuzzContext.canReplay(term, executionResult)) {
      try (TimeProfiler.Scope appendMultiScope = fuzzContext.getTimeProfiler().scopeForClass(MultiAppendStep.class)) {
        result.addAll(expandStubs(term, numMutations));
      }

    } else if (term instanceof MockInstanceTerm) {
      result.addAll(expandMethods(term, numMutations));
    }

    try (TimeProfiler.Scope paramStepScope = fuzzContext.getTimeProfiler().scopeForClass(ParamStep.class)) {
      for (ActionGenerator generator : generators) {
        generator.generate(
            tir,
            term,
            parentIndex,
            generation + 1,
            numMutations,
            root,
            cost,
            rank,
            weight,
            budgets,
            result::add);
      }
    }

    return result;
  }

  /**
   * All-or-nothing: if any unstubbed call has no candidate, no stub action is produced at all.
   * With one unstubbed call, each candidate becomes its own MultiAppendStep; with several,
   * firstAndLast limits the combinations to at most two steps.
   */
  private List<Action> expandStubs(Step term, int numMutations) {
    // Reads this.term, which createPlan passes in as term, so it matches the parameter used below.
    List<ArgumentFlags> unstubbedMethods =
        UnstubbedCalls.unstubbedCallsFor(
            this.term,
            executionResult.testCase,
            executionResult.valuesByVariable,
            executionResult.mockInvocations,
            fuzzContext.getTypeResolver());

    List<List<RankedProvider>> unstubbedMethodsWithCandidates = new ArrayList<>();
    for (ArgumentFlags a : unstubbedMethods) {
      // An unstubbed call must not already have a matching call in the test case, so each one
      // found here is new.
      assert !UnstubbedCalls.hasMatchingCall(executionResult.testCase, term, a)
          : "Unstubbed method should not have a mock in the tir yet";

      List<RankedProvider> candidates = fuzzContext.getScopedProvider().provide(
          term,
          a.toTypeToken(),
          SizedSpec.builder(5, tir.getMutType().getDefiningType()).withContext(tir).build());

      if (candidates.isEmpty()) {
        return Collections.emptyList();
      }
      unstubbedMethodsWithCandidates.add(candidates);
    }

    if (unstubbedMethods.size() == 1) {
      final List<RankedProvider> candidates = unstubbedMethodsWithCandidates.get(0);

      return candidates.stream().map(f -> new MultiAppendStep(
          context,
          tir,
          parentIndex,
          generation + 1,
          numMutations,
          root,
          cost,
          term.getIdentity(),
          Collections.singletonList(f),
          rank,
          weight,
          budgets)).collect(Collectors.toList());
    } else {
      final List<List<RankedProvider>> result = firstAndLast(unstubbedMethodsWithCandidates);

      final List<Action> actions = new ArrayList<>();

      actions.add(new MultiAppendStep(
          context,
          tir,
          parentIndex,
          generation + 1,
          numMutations,
          root,
          cost,
          term.getIdentity(),
          result.get(0),
          rank,
          weight,
          budgets));

      if (result.size() > 1) {
        actions.add(new MultiAppendStep(
            context,
            tir,
            parentIndex,
            generation + 1,
            numMutations,
            root,
            cost,
            term.getIdentity(),
            result.get(result.size() - 1),
            rank,
            weight,
            budgets));
      }

      return actions;
    }
  }

  /**
   * Builds at most two rows across the input lists: the first element of each, and the last of
   * each. For example, [a1, a2] and [b1] give [a1, b1] and [a2, b1]; [a1] and [b1] give only [a1,
   * b1].
   */
  private static <T> List<List<T>> firstAndLast(List<List<T>> inputs) {
    assert !inputs.isEmpty() : "Expected non-empty list of lists of inputs";

    final List<T> firsts = new ArrayList<>();
    final List<T> lasts = new ArrayList<>();
    boolean createLastList = false;

    for (List<T> l : inputs) {
      assert !l.isEmpty() : "Expected non-empty list of inputs";

      // Once any list has two or more elements, the flag stays true for the rest of the loop.
      createLastList = createLastList || l.size() > 1;

      firsts.add(l.get(0));
      lasts.add(l.get(l.size() - 1));
    }

    final List<List<T>> result = new ArrayList<>();

    // The list of last elements is only added if at least one of the inner lists has
    // more than one element.
    result.add(firsts);
    if (createLastList) {
      result.add(lasts);
    }

    return result;
  }

  /**
   * Finds values that could replace term and keeps those the predicate accepts, turning each into
   * a ReplaceStep. Nothing is proposed unless the context accepts term for this execution result.
   */
  private List<Action> expandFiltered(Step term, Predicate<RankedMember> predicate, int numMutations) {
    if (!fuzzContext.isAcceptable(term, executionResult)) {
      return Collections.emptyList();
    }

    // The triple holds the owning method signature, a label and an optional declared type; the
    // first two feed the request, and the third picks the type to look up.
    final Triple<MethodSignature, String, TypeDescriptor2> sourceInformation =
        TirUtils.findSourceInfo(term, tir);

    // Passed to the request as its visibility flag, taken from whether term is referenced
    // elsewhere in the TIR.
    boolean visible = TirUtils.isReferencedIn(term, tir);
    ValueRequest request = ValueRequest.builder(5, tir.getMutType().getDefiningType())
        .setOwner(sourceInformation.first)
        .setLabel(sourceInformation.second)
        .setContext(tir)
        .setVisible(visible)
        .build();

    // A declared type from the source info is used with its wildcards resolved; otherwise the
    // step's own type is used.
    return findValues(
            sourceInformation.third == null ? term.getType() : TypeTerms.resolveWildcards(sourceInformation.third), request).stream()
        .filter(predicate)
        .map(r -> new ReplaceStep(
            context,
            tir,
            parentIndex,
            generation + 1,
            numMutations,
            root,
            cost,
            term.getIdentity(),
            r,
            rank + r.rank + 1,
            weight,
            budgets))
        .collect(Collectors.toList());
  }

  /**
   * Works in two phases: it first lists candidate values for the type, then asks the member
   * provider, using request, for members built from each value. Only the second phase uses
   * request.
   */
  private List<RankedMember> findValues(TypeDescriptor2 type, ValueRequest request) {
    List<RankedValue> values;

    try (TimeProfiler.Scope fieldScope = fuzzContext.getTimeProfiler().valueLookupScope()) {
      values = fuzzContext.getValueProvider()
          .provide(
              type,
              FieldValueSpec.builder(tir.getMutType().getDefiningType())
                  .withContext(tir)
                  .withTypeRef(tir.getMutType().getDefiningType())
                  .build());
    }

    List<RankedMember> result = new ArrayList<>();

    try (TimeProfiler.Scope methodScope = fuzzContext.getTimeProfiler().memberLookupScope()) {
      for (RankedValue value : values) {
        List<RankedMember> methods = fuzzContext.getMemberProvider().findMembers(value.value, request);

        // A member's rank is raised by the rank of the value it came from: a value ranked 2 with a
        // member ranked 3 gives 5.
        methods.forEach(m -> result.add(m.withRank(m.rank + value.rank)));
      }
    }

    return result;
  }

  /**
   * Resolves the caller's name and descriptor against the step's class type, then asks the
   * candidate provider for functions that fit. matchExact and matchIndex go into the request's
   * required flag and index.
   */
  private List<RankedFunction> findCandidates(
      Step actStep, MethodSignature caller, String errorReason, boolean matchExact, int matchIndex) {

    ArgumentFlags functions = fuzzContext.getTypeResolver().create(
        (ClassTypeTerm) actStep.getType(),
        caller.toNameAndDescriptor());

    ObjectRequest request = ObjectRequest.builder(5, tir.getMutType().getDefiningType())
        .setContext(tir)
        .setLabel(errorReason)
        .setOwner(caller)
        .setRequired(matchExact)
        .setIndex(matchIndex)
        .setPeriod(3)
        .build();

    return fuzzContext.getCandidateProvider().findFunctions(functions, request);
  }

  private List<Action> expandMethods(Step term, int numMutations) {
    return expandFiltered(term, m -> true, numMutations);
  }

  /**
   * Proposes TransformSteps built from reflective candidate methods found for the step's type, in
   * the package of the type that defines the method under test.
   */
  private List<Action> expandCalls(ActStep actStep, int numMutations) {
    Set<MethodSignature> existingCalls =
        tir.getActSteps().stream()
            .map(s -> MethodSignature.fromExecutable(s.getInvocation().getExecutable()))
            .collect(CollectorUtils.toSet());

    List<RankedMethod> classCandidates = new ReflectiveCandidateFinder(fuzzContext.getClassInfoIndex(),
        fuzzContext.getTimeProfiler())
      .find(
        actStep.getType(), ClassNames.getPackageName(tir.getMutType().getDefiningType().getRawClass()))
      .stream()
      .filter(m -> !existingCalls.contains(m.method))
      .filter(
        m -> !tir.getStepList().getSteps().stream().anyMatch(s -> {
          if (s instanceof InstanceMethodExpression) {
            InstanceMethodExpression existingCall = (InstanceMethodExpression) s;
            return existingCall.getReceiver().getIdentity().equals(step) && existingCall.getInvocation()
                .getName()
                .equals(m.method.methodName);
          } else {
            return false;
          }
        }))
      .collect(Collectors.toList());

    try (TimeProfiler.Scope candidateScope = fuzzContext.getTimeProfiler().transformCandidatesScope()) {
      List<Action> result = classCandidates.stream().flatMap(m -> {
        // Non-exact matching at index 0; each function's required flag is carried into its
        // TransformStep.
        List<RankedFunction> functions = findCandidates(actStep, m.method, m.fieldName.get(), false, 0);

        return functions.stream().map(f -> (Action) new TransformStep(
          context,
          tir,
          parentIndex,
          generation + 1,
          numMutations,
          root,
          cost,
          actStep.getIdentity(),
          f,
          m.fieldName.get(),
          rank + m.rank + f.rank,
          weight,
          budgets,
          f.getRequired()));
      }).collect(Collectors.toList());

      return result;
    }
  }

  /**
   * Proposes AppendActions for scenario methods of the step's type. Candidates are compared by
   * name and descriptor against the calls already present, and exact matching is required.
   */
  private List<Action> expandInvocations(ActStep actStep, int numMutations) {
    Set<NameAndDescriptor> existingCalls =
        tir.getActSteps().stream()
            .map(s -> NameAndDescriptor.fromExecutable(s.getInvocation().getExecutable()))
            .collect(CollectorUtils.toSet());

    List<RankedMethod> candidates = new MethodScenarioFinder(fuzzContext.getClassInfoIndex(),
        fuzzContext.getTimeProfiler())
      .find(
        actStep.getType(), ClassNames.getPackageName(tir.getMutType().getDefiningType().getRawClass()))
      .stream()
      .filter(c -> !existingCalls.contains(c.method.toNameAndDescriptor()))
      .collect(Collectors.toList());

    try (TimeProfiler.Scope candidateScope = fuzzContext.getTimeProfiler().appendCandidatesScope()) {
      // The cost model's cost for the step is computed once and used as the match index for every
      // candidate.
      int candidateMatchIndex = fuzzContext.getCostModel().costOf(actStep);

      List<Action> result = candidates.stream().flatMap(m -> {
        List<RankedFunction> functions = findCandidates(actStep, m.method, m.fieldName.get(), true, candidateMatchIndex);

        return functions.stream().map(f -> (Action) new AppendAction(
          context,
          tir,
          parentIndex,
          generation + 1,
          numMutations,
          root,
          cost,
          actStep.getIdentity(),
          f,
          m.fieldName.get(),
          rank + m.rank + f.rank,
          weight,
          budgets));
      }).collect(Collectors.toList());

      return result;
    }
  }

  /**
   * Builds the proposals in a fixed order: transforms, appends, field assignments, then
   * replacements. Every list the result is built from is a new ArrayList or a stream collection.
   */
  private List<Action> expandObject(ActStep actStep, int numMutations) {
    List<Action> result;

    try (TimeProfiler.Scope transformStepScope = fuzzContext.getTimeProfiler().scopeForClass(TransformStep.class)) {
      result = expandCalls(actStep, numMutations);
    }

    try (TimeProfiler.Scope appendActionScope = fuzzContext.getTimeProfiler().scopeForClass(AppendAction.class)) {
      result.addAll(expandInvocations(actStep, numMutations));
    }

    // Assign values to the non-final instance fields of the constructed type
    result.addAll(
        !TypeTerms.isConstantType(actStep.getType()) && !TypeTerms.isBoxed(actStep.getType()) &&
            !actStep.getType().matchesClass(TypeChecks::hasOnlyDefaultConstructor) &&
            actStep.getType() instanceof ClassTypeTerm
        ? ReflectionUtils.getPublicFieldsSorted(((ClassTypeTerm) actStep.getType()).getRawClass())
            .stream()
            .filter(f -> !ReflectionUtils2.isFinal(f) && !ReflectionUtils2.isStatic(f))
            .flatMap(
                field -> {
                  // The owner is the type's constructor signature under its simple name, and the
                  // label is the field name.
                  ValueRequest request =
                          ValueRequest.builder(
                                  5, tir.getMutType().getDefiningType())
                              .setOwner(
                                  MethodSignature.forNameAndDescriptor(
                                      TypeTerms.getSimpleName(actStep.getType()),
                                      NameAndDescriptor.CONSTRUCTOR))
                              .setLabel(field.getName())
                              .setContext(tir)
                              .build();

                  assert actStep.getType() instanceof ClassTypeTerm
                      : "expected ClassTypeTerm, but got " + actStep.getType();

                  List<RankedMember> candidates =
                      findValues(
                          TypeTerms.getFieldType(
                              (ClassTypeTerm) actStep.getType(), field),
                          request);
                  return candidates.stream()
                      .map(c -> Pair.of(field, c))
                      .collect(Collectors.toList())
                      .stream();
                })
            .map(
                m
                    -> new FieldStep(
                    context,
                    tir,
                    parentIndex,
                    generation + 1,
                    numMutations,
                    root,
                    cost,
                    step,
                    m.second,
                    m.first,
                    rank + m.second.rank - 50,
                    weight,
                    budgets))
            .collect(Collectors.toList())
        : Collections.emptyList());

    try (TimeProfiler.Scope replaceStepScope = fuzzContext.getTimeProfiler().scopeForClass(ReplaceStep.class)) {
      // Excludes a replacement that calls the same executable as the step itself, such as
      // rebuilding an object with the very constructor it already uses.
      result.addAll(expandFiltered(actStep, t -> {
          Step after = t.member.getResult();

          if (after instanceof ActStep) {
            ActStep other = (ActStep) after;

            return !other.getInvocation().getExecutable()
                .equals(actStep.getInvocation().getExecutable());

          } else {
            return true;
          }
        }, numMutations));
    }

    return result;
  }
}
