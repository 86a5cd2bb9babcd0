package com.zalviren.translator;

import com.zalviren.tir.TestSection;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.ListIndexOfHandler;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Constructs a plan of which steps belong to which section of the test,
 * grouping the uses of each step.
 * <p>
 * It also helps in assigning variable names to the enclosed steps.
 */
public class SectionPlanner {

  /**
   * All the mapped steps, in the order of the original step list.
   */
  private final Map<Step, StepGroup> groups = new LinkedHashMap<>();

  @Nullable
  public StepGroup getGroup(Step step) {
    return groups.get(step);
  }

  /**
   * An empty role is only caught by the assert when assertions are enabled. Otherwise role.get()
   * throws NoSuchElementException. Arrange is tested before Act, and any other role counts as
   * Assert.
   */
  private static Section sectionOf(Snapshot sections, Step step) {
    final Optional<TestSection> role = sections.sectionOf(step);
    assert role.isPresent() : "every step must be part of a section";

    if (role.get().isArrange()) {
      return Section.Arrange;
    } else if (role.get().isAct()) {
      return Section.Act;
    } else {
      return Section.Assert;
    }
  }

  /**
   * Construct a plan for the input steps.
   */
  public static SectionPlanner build(Tir tir) {
    final SectionPlanner planner = new SectionPlanner();

    // Global order of steps, i.e. this indicates which steps come before another.
    final Map<Step, Integer> enumerator = new LinkedHashMap<>();
    for (int i = 0; i < tir.getStepList().getSteps().size(); i++) {
      enumerator.put(tir.getStepList().getSteps().get(i), i);
    }

    final Snapshot sectionLookup = tir.getSnapshot();

    final Map<ActStep, List<String>> argumentNames = new LinkedHashMap<>();
    final Map<Step, Set<Step>> forward = new LinkedHashMap<>();
    final Map<Step, Set<Step>> backward = new LinkedHashMap<>();
    // Fills forward with each step mapped to the steps it uses. The plan below groups by the used
    // step, not by the user.
    ListIndexOfHandler
        .visitAll(tir.getStepList().getSteps(), forward, backward);

    Set<Step> parentSet;
    for (Map.Entry<Step, Set<Step>> parent : forward.entrySet()) {
      parentSet = parent.getValue();
      for (final Step value : parentSet) {
        // The group's section is the used step's own section. The per-use entry records the
        // section of the step that uses it.
        final Section parentSection = sectionOf(sectionLookup, value);
        final Step child = parent.getKey();
        final Section section = sectionOf(sectionLookup, child);
        final String name = AstNodeFactory.argumentName(value, child, argumentNames);
        final TypeDescriptor2 constructedType =
                AstNodeFactory.argumentType(value, child).orElse(null);
        final boolean isFlagged = AstNodeFactory.isArgumentFlagged(value, child);
        final boolean isUsedAfterChild =
                AstNodeFactory.isUsedAfterStep(tir, child, value);
        // The instanceof tests come first, so the casts only run on a void ActStep. Arguments are
        // compared by identity.
        final boolean trailingVoid = child instanceof ActStep
                && value instanceof ArrayLiteral
                && ((ActStep) child).getInvocation().getReturnType().equals(TypeTerms.voidType)
                && ((ActStep) child).getArguments().get(((ActStep) child).getArguments().size() - 1) == value;

        final StepGroup group =
                new StepGroup(parentSection, child, section, name, constructedType, isFlagged,
                        isUsedAfterChild, trailingVoid);
        // Every group under one key describes the same used step, so merging keeps a single
        // section per step.
        if (planner.groups.containsKey(value)) {
          planner.groups.get(value).merge(group);
        } else {
          planner.groups.put(value, group);
        }
      }
    }

    return planner;
  }

  /**
   * Decides whether a step may be inlined where it is used.
   *
   * @return TRUE for steps that refer to the test class itself; FALSE if the
   * step must not be inlined; EMPTY if its single use is flagged and no
   * setting forbids inlining it.
   */
  public final Optional<Boolean> evaluate(Step step, Settings settings) {
    // Steps that refer to the test class itself are always accepted.
    if (!(step.getType().equals(TestClassForwardDeclaration.classInfo)
        || step instanceof GetBeanExpression
        // A field read from the test class.
        || (step instanceof FieldAccessStep
        && ((FieldAccessStep) step).getReceiver() != null
        && ((FieldAccessStep) step).getReceiver().getType()
            .equals(TestClassForwardDeclaration.classInfo)))) {
      // A step without a call target passes. So does one with no recorded uses, because allMatch
      // on an empty list is true.
      boolean allowNull =
          !(step instanceof Targeted
              || (step instanceof ActStep && ((ActStep) step).getTarget() != null))
              || Optional.ofNullable(getGroup(step))
              .map(StepGroup::getSteps)
              .orElse(Collections.emptyList())
              .stream()
              .allMatch(ArgumentInfo::isUsedAfter);
      if (!allowNull) {
        return Optional.of(false);
      }
      final StepGroup group = getGroup(step);
      // Reached when the step has a call target but no uses were recorded.
      if (group == null) {
        return Optional.of(false);
      }
      final List<ArgumentInfo> objectInfo = group.getSteps();
      final Section section = group.getSection();
      // With trimmed, an Arrange step used by any step outside Arrange is kept as its own
      // statement.
      if (section == Section.Arrange && settings.trimmed &&
          objectInfo.stream()
          .anyMatch(x -> x.getType() != Section.Arrange)) {
        return Optional.of(false);
      } else if ((section == Section.Arrange || section == Section.Act) && settings.sorted &&
          objectInfo.stream()
              .anyMatch(x -> x.getType() == Section.Assert)) {
        return Optional.of(false);
      } else if (step instanceof ImmediateExpression &&
          ((ImmediateExpression) step).isNull()) {
        // A null literal stays named if any use is a field step of it or the first call result.
        for (ArgumentInfo info : objectInfo) {
          if (AstNodeFactory.isFieldStepOf(info.getExpression(), step)) {
            return Optional.of(false);
          } else if (AstNodeFactory.isFirstCallResult(info.getExpression(), step)) {
            return Optional.of(false);
          }
        }
      }

      if (settings instanceof StrictSettings) {
        final Step groupedStep = group.getFlaggedStep();
        if (((StrictSettings) settings).strict
            && (step instanceof ConstructorExpression
            || step instanceof ReflectiveConstructorCall
            || step instanceof ReflectiveMock)
            && AstNodeFactory.isFieldStepOf(groupedStep, step)) {
          return Optional.of(false);
        }
      } else {
        // Any Settings that is not StrictSettings must be LenientSettings, or the cast below
        // throws ClassCastException.
        Step typedStep = step;
        // Casts are unwrapped so the call kind comes from the innermost operand's type.
        while (typedStep instanceof CastExpression2) {
          typedStep = ((CastExpression2) typedStep).getOperand();
        }

        // A step kind missing from methodKindByType gives a null kind, which matches no branch
        // and forbids nothing.
        ArrangeActAssertWriter.CallKind kind = ArrangeActAssertWriter.methodKindByType.get(typedStep.getKind());
        final LenientSettings lenientSettings = ((LenientSettings) settings);
        if (kind == ArrangeActAssertWriter.CallKind.Immediate && !lenientSettings.inlineMocks) {
          return Optional.of(false);
        } else if (kind == ArrangeActAssertWriter.CallKind.MethodCall && !lenientSettings.useSpies) {
          return Optional.of(false);
        } else if (kind == ArrangeActAssertWriter.CallKind.Constructor && !lenientSettings.verbose) {
          return Optional.of(false);
        }
      }
      // Only a single flagged use leaves the decision open.
      return getGroup(step) != null && getGroup(step).getFlaggedStep() != null ?
          Optional.empty() : Optional.of(false);
    }

    return Optional.of(true);
  }

  /**
   * Returns the type of each argument, or null for null literals that may be inlined.
   */
  public final TypeDescriptor2[] getArgumentTypes(List<Step> args, Settings settings) {
    // Has one slot per argument, so an empty list gives an empty array.
    final TypeDescriptor2[] argumentTypes = new TypeDescriptor2[args.size()];
    for (int i = 0; i < args.size(); i++) {
      final Step step = args.get(i);
      boolean isNull = step instanceof ImmediateExpression
          && ((ImmediateExpression) step).isNull();
      // An open decision (empty) counts as inlinable. Such null literals get a null slot instead
      // of their type.
      boolean skipArgument =
          isNull && evaluate(step, settings).orElse(true);
      if (!skipArgument) {
        argumentTypes[i] = step.getType();
      }
    }

    return argumentTypes;
  }

  @Nullable
  final String nameOf(Step step) {
    final StepGroup group = getGroup(step);
    if (group == null) {
      return null;
    }
    // Receivers of instance calls, first call results, Object-typed initializers and flagged uses
    // do not contribute a name.
    List<String> names =
        group.getSteps().stream()
            .filter(
                info -> {
                  if (info.getExpression() instanceof InstanceMethodExpression
                      && step == ((InstanceMethodExpression) info.getExpression()).getReceiver()) {
                    // Don't infer the name from the receiver of a call.
                    return false;
                  } else if (AstNodeFactory.isFirstCallResult(info.getExpression(), step)) {
                    return false;
                  } else if (info.getInitializer().map(TypeTerms.objectType::equals).orElse(false)) {
                    return false;
                  } else if (info.isFlagged()) {
                    return false;
                  }
                  return true;
                })
            .map(ArgumentInfo::getName)
            .filter(SectionPlanner::isValidName)
            .distinct()
            .collect(Collectors.toList());

    // A name is inferred only when exactly one distinct valid name remains. None, or conflicting
    // names, give null.
    return names.size() == 1 ? names.get(0) : null;
  }

  static boolean isValidName(@Nullable final String name) {
    if (name == null) {
      return false;
    }
    // Generated names such as "param0" are not used.
    if (name.matches("param\\d+")) {
      return false;
    }
    // Needs a non-empty identifier shape: "my_var" passes, "2x" and "" fail.
    boolean isJavaKeyword =
        name != null
            && name.length() > 0
            && Character.isJavaIdentifierStart(name.charAt(0))
            && name.substring(1).chars().allMatch(Character::isJavaIdentifierPart);
    return isJavaKeyword;
  }

  /**
   * All the sections that a Step can be associated with.
   */
  public enum Section {
    Arrange, Act, Assert;
  }
}
