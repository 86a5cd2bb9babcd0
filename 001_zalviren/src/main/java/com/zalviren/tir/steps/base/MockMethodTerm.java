package com.zalviren.tir.steps.base;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcherVisitor;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.MockActionVisitor;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.steps.base.stubbing.ValueArgument;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stubbing of a method of a mock: calls whose arguments fit the matchers perform the actions in
 * turn. The target is the mock (or, for static methods, the mocked class). The step has no value.
 */
public abstract class MockMethodTerm extends Step implements Targeted, FieldStep {
  protected final ArgumentFlags method;
  private Step target;
  private final List<ArgumentMatcher> argumentMatchers;
  private final List<MockAction> actions;

  protected MockMethodTerm(StepKind kind, ArgumentFlags method, Step target,
      List<ArgumentMatcher> argumentMatchers, List<MockAction> actions) {
    super(kind, TypeTerms.voidType);
    this.method = method;
    this.target = target;
    this.argumentMatchers = new ArrayList<>(argumentMatchers);
    this.actions = new ArrayList<>(actions);
  }

  public final ArgumentFlags getMethod() {
    return this.method;
  }

  public final ArgumentFlags getInvocation() {
    return this.method;
  }

  @Override
  public final Step getTarget() {
    return this.target;
  }

  @Override
  public final void setTarget(Step target) {
    this.target = target;
  }

  @Override
  public final Step getReceiver() {
    return this.target;
  }

  public final List<ArgumentMatcher> getArgumentMatchers() {
    return this.argumentMatchers;
  }

  /** The actions, in the order the calls perform them; the list may be edited in place. */
  public final List<MockAction> getActions() {
    return this.actions;
  }

  @Override
  public final boolean isUnsupportedCall() {
    return this.actions.stream().anyMatch(a -> a instanceof UnsupportedAction);
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final Step[] children() {
    List<Step> children = new ArrayList<>();
    children.add(this.target);
    children.addAll(valueSteps(this.argumentMatchers));
    for (MockAction action : this.actions) {
      Step value = action.accept(ACTION_VALUE);
      if (value != null) {
        children.add(value);
      }
    }
    return children.toArray(new Step[0]);
  }

  @Override
  public boolean localEquals(Object other) {
    return super.localEquals(other) && this.method.equals(((MockMethodTerm) other).method);
  }

  @Override
  public int localHashCode() {
    return Objects.hash(super.localHashCode(), this.method);
  }

  @Override
  public boolean matches(Object other, EqualityChecker checker) {
    if (!super.matches(other, checker)) {
      return false;
    }
    MockMethodTerm term = (MockMethodTerm) other;
    return checker.match(this.target, term.target)
        && matchersMatch(this.argumentMatchers, term.argumentMatchers, checker)
        && this.actions.size() == term.actions.size()
        && actionsMatch(term.actions, checker);
  }

  private boolean actionsMatch(List<MockAction> others, EqualityChecker checker) {
    for (int i = 0; i < this.actions.size(); i++) {
      MockAction mine = this.actions.get(i);
      MockAction theirs = others.get(i);
      if (mine.getClass() != theirs.getClass()) {
        return false;
      }
      if (mine instanceof AnswerAction
          && !((AnswerAction) mine).getKey().equals(((AnswerAction) theirs).getKey())) {
        return false;
      }
      Step value = mine.accept(ACTION_VALUE);
      if (value != null && !checker.match(value, theirs.accept(ACTION_VALUE))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1),
        this.argumentMatchers.size(), this.actions.size());
  }

  /** Prints "target.name(matchers) -> actions". */
  protected final String formatStubbing() {
    return this.target.describe() + "." + this.method.getName() + "("
        + this.argumentMatchers.stream().map(Object::toString).collect(Collectors.joining(", "))
        + ") -> " + this.actions;
  }

  /** Whether two matcher lists fit the same arguments: equal types, matching values. */
  public static boolean matchersMatch(List<ArgumentMatcher> a, List<ArgumentMatcher> b,
      EqualityChecker checker) {
    if (a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      ArgumentMatcher mine = a.get(i);
      ArgumentMatcher theirs = b.get(i);
      if (mine instanceof TypedArgument && theirs instanceof TypedArgument) {
        if (!Objects.equals(((TypedArgument) mine).type, ((TypedArgument) theirs).type)) {
          return false;
        }
      } else if (mine instanceof ValueArgument && theirs instanceof ValueArgument) {
        if (!checker.match(((ValueArgument) mine).value, ((ValueArgument) theirs).value)) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /** The literal steps of the value matchers. */
  public static List<Step> valueSteps(List<ArgumentMatcher> matchers) {
    List<Step> values = new ArrayList<>();
    for (ArgumentMatcher matcher : matchers) {
      Step value = matcher.accept(MATCHER_VALUE);
      if (value != null) {
        values.add(value);
      }
    }
    return values;
  }

  private static final ArgumentMatcherVisitor<Step> MATCHER_VALUE =
      new ArgumentMatcherVisitor<Step>() {
        @Override
        public Step visit(TypedArgument argument) {
          return null;
        }

        @Override
        public Step visit(ValueArgument argument) {
          return argument.value;
        }
      };

  /** The step an action uses, or null. */
  private static final MockActionVisitor<Step> ACTION_VALUE = new MockActionVisitor<Step>() {
    @Override
    public Step visit(AnswerAction action) {
      return action.value;
    }

    @Override
    public Step visit(ThrowAction action) {
      return action.value;
    }

    @Override
    public Step visit(ReturnValueAction action) {
      return action.value;
    }

    @Override
    public Step visit(DoNothingAction action) {
      return null;
    }

    @Override
    public Step visit(UnsupportedAction action) {
      return null;
    }
  };
}
