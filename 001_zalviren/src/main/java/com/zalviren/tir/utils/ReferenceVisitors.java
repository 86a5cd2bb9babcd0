/*
 * Walks the direct operand references of each step kind, letting a callback replace them, and also
 * acts as a value rule for Map get, getOrDefault, remove and replace. accept, acceptAll and
 * acceptFrom wrap a Visitor in a ReferenceRewriter; the step dispatches to the matching visit
 * overload, which hands each (step, operand) pair to the Visitor and writes any non-null result
 * back through a setter, a list slot or a rebuilt mock action. Only one level is walked: operands
 * of operands are not visited, nor is a replacement itself. The rule half checks receiver class
 * and descriptor, passes the first input through, and delegates to MapConstraints.
 */
package com.zalviren.tir.utils;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.constraints.reflect.MapConstraints;
import com.zalviren.symbolic.rules.ValueRule;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.MockActionVisitor;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.SpyInstanceTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ReferenceVisitors implements ValueRule {

  /**
   * Base for visitors that only observe: visit always returns null, so no reference is replaced,
   * and subclasses implement just visitPair.
   */
  public static abstract class AbstractVisitor implements Visitor {
    @Override
    public Step visit(final Step parent, final Step child) {
      visitPair(parent, child);
      return null;
    }

    /** Visits a single parent-child pair. */
    public abstract void visitPair(final Step parent, final Step child);
  }

  /**
   * The first argument is always the step that owns the reference; any non-null return, even the
   * same step, triggers the write-back.
   */
  public interface Visitor {

    /**
     * Visits a single parent-child pair.
     *
     * @return The new value of the child, if it has been rewritten, or null.
     */
    Step visit(final Step parent, final Step child);
  }

  /**
   * Visits only the direct references of this one step.
   */
  public static void accept(final Step step, final Visitor visitor) {
    step.accept(new ReferenceRewriter(visitor));
  }

  public static void acceptAll(final Tir tir, final Visitor visitor) {
    acceptEach(tir.getStepList().getSteps(), visitor);
  }

  public static void acceptFrom(final StepBlock someSteps, final Visitor visitor) {
    acceptEach(someSteps.getSteps(), visitor);
  }

  /**
   * One rewriter is shared across all steps, which works because it keeps no state beyond the
   * visitor; steps are visited in iteration order.
   */
  private static void acceptEach(final Iterable<Step> steps, final Visitor visitor) {
    final ReferenceRewriter rewriter = new ReferenceRewriter(visitor);
    for (final Step step : steps) {
      step.accept(rewriter);
    }
  }

  // --------------------------------------------------------------------------
  // Reference Visitor
  // --------------------------------------------------------------------------

  /** Allows visiting all references contained within a particular step. */
  static final class ReferenceRewriter extends StepVisitor {

    private final Visitor visitor;

    public ReferenceRewriter(final Visitor visitor) {
      this.visitor = visitor;
    }

    /**
     * Replaces elements by index, so the list keeps its size and order, and it must support set
     * whenever the visitor returns a replacement. Example: arguments [x, y] with a visitor
     * returning z for y become [x, z].
     */
    private void rewriteList(final Step parent, final List<Step> list) {
      for (int i = 0; i < list.size(); i++) {
        final Step step = list.get(i);
        final Step newStep = this.visitor.visit(parent, step);
        if (newStep != null) {
          list.set(i, newStep);
        }
      } // for
    }  // rewriteList()

    /**
     * Each action's value is offered to the visitor with the mock term as parent; a replaced
     * action comes back as a new object and ListIterator.set swaps it in at the current position,
     * so the list is never structurally changed while iterating.
     */
    private void rewriteInstructions(final MockMethodTerm step) {
      final ListIterator<MockAction> actions = step.getActions().listIterator();
      final ArgumentRewriter rewriter = new ArgumentRewriter(step, this.visitor);
      while (actions.hasNext()) {
        final MockAction action = actions.next();
        final MockAction newAction = action.accept(rewriter);
        if (newAction != null) {
          actions.set(newAction);
        }
      } // while
    }  // rewriteInstructions()

    @Override
    public final Object visit(final VerifyMockTerm step) {
      // The verified target is the only reference of this step.
      final Step newTarget = this.visitor.visit(step, step.getTarget());
      if (newTarget != null) {
        step.setTarget(newTarget);
      }
      return null;
    }

    @Override
    public final Object visit(final StaticFieldPutTerm step) {
      // A static field put has no instance, so only the stored value is visited.
      final Step newValue = this.visitor.visit(step, step.getValue());
      if (newValue != null) {
        step.setValue(newValue);
      }
      return null;
    }

    @Override
    public final Object visit(final SpyInstanceTerm step) {
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      return null;
    }

    @Override
    public final Object visit(final ReflectiveFieldPut step) {
      // The target is visited before the value, so observing visitors see these references in that
      // order.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      final Step newValue = this.visitor.visit(step, step.getValue());
      if (newValue != null) {
        step.setValue(newValue);
      }
      return null;
    }

    @Override
    public final Object visit(final ReflectiveFieldGet step) {
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      return null;
    }

    @Override
    public final Object visit(final ReflectiveConstructorCall step) {
      // Reflective constructor calls reference only their argument list.
      this.rewriteList(step, step.getArguments());
      return null;
    }

    @Override
    public final Object visit(final MockStaticMethodTerm step) {
      // A static mock has no target, so only the values inside its actions are visited.
      this.rewriteInstructions(step);
      return null;
    }

    @Override
    public final Object visit(final MockInstanceMethodTerm step) {
      // The mocked instance is visited before the values inside the stubbed actions.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      this.rewriteInstructions(step);
      return null;
    }

    @Override
    public final Object visit(final StaticMethodExpression step) {
      this.rewriteList(step, step.getArguments());
      return null;
    }

    @Override
    public final Object visit(final InstanceMethodExpression step) {
      // The receiver is visited before the arguments, which follow left to right.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      this.rewriteList(step, step.getArguments());
      return null;
    }

    @Override
    public final Object visit(final ConstructorExpression step) {
      this.rewriteList(step, step.getArguments());
      return null;
    }

    @Override
    public final Object visit(final GetBeanExpression step) {
      // This step kind reports no references, so the visitor is not called for it.
      return null;
    }

    @Override
    public final Object visit(final FieldPutTerm step) {
      // Target before value, in the same order as the reflective put.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      final Step newValue = this.visitor.visit(step, step.getValue());
      if (newValue != null) {
        step.setValue(newValue);
      }
      return null;
    }

    @Override
    public final Object visit(final FieldAccessStep step) {
      // Only the accessed instance is visited.
      final Step newValue = this.visitor.visit(step, step.getTarget());
      if (newValue != null) {
        step.setTarget(newValue);
      }
      return null;
    }

    @Override
    public final Object visit(final CastExpression2 step) {
      // A cast references just its operand.
      final Step newValue = this.visitor.visit(step, step.getOperand());
      if (newValue != null) {
        step.setOperand(newValue);
      }
      return null;
    }

    // --------------------------------------------------------------------------
    // Assertion Step Types
    // --------------------------------------------------------------------------

    @Override
    public final Object visit(final AssertDoesNotThrow step) {
      // The checked target is the only reference.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      return null;
    }

    @Override
    public final Object visit(final AssertSame step) {
      // Expected is visited before actual; AssertEquals and AssertArrayEquals keep the same order.
      final Step expected = this.visitor.visit(step, step.getExpected());
      if (expected != null) {
        step.setExpected(expected);
      }
      final Step actual = this.visitor.visit(step, step.getActual());
      if (actual != null) {
        step.setActual(actual);
      }
      return null;
    }

    @Override
    public final Object visit(final AssertInvoke step) {
      // The invoked target precedes its arguments, as for InstanceMethodExpression.
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      // rewrite the argument list
      this.rewriteList(step, step.getArguments());

      return null;
    }

    @Override
    public final Object visit(final AssertInstanceOf step) {
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      return null;
    }

    @Override
    public final Object visit(final AssertThrows step) {
      final Step newInst = this.visitor.visit(step, step.getTarget());
      if (newInst != null) {
        step.setTarget(newInst);
      }
      return null;
    }

    @Override
    public final Object visit(final AssertEquals step) {
      final Step expected = this.visitor.visit(step, step.getExpected());
      if (expected != null) {
        step.setExpected(expected);
      }
      final Step target = this.visitor.visit(step, step.getActual());
      if (target != null) {
        step.setActual(target);
      }
      return null;
    }

    @Override
    public final Object visit(final AssertArrayEquals step) {
      final Step expected = this.visitor.visit(step, step.getExpected());
      if (expected != null) {
        step.setExpected(expected);
      }
      final Step actual = this.visitor.visit(step, step.getActual());
      if (actual != null) {
        step.setActual(actual);
      }
      return null;
    }

    // --------------------------------------------------------------------------
    // Array Step Types
    // --------------------------------------------------------------------------

    @Override
    public final Object visit(final ArrayStore step) {
      // Array, index and value are visited in that order.
      final Step arrayParam = this.visitor.visit(step, step.getArray());
      if (arrayParam != null) {
        step.setArray(arrayParam);
      }
      final Step indexParam = this.visitor.visit(step, step.getIndex());
      if (indexParam != null) {
        step.setIndex(indexParam);
      }
      final Step valueParam = this.visitor.visit(step, step.getValue());
      if (valueParam != null) {
        step.setValue(valueParam);
      }
      return null;
    }

    @Override
    public final Object visit(final ArrayLoad step) {
      final Step arrayParam = this.visitor.visit(step, step.getArray());
      if (arrayParam != null) {
        step.setArray(arrayParam);
      }
      final Step indexParam = this.visitor.visit(step, step.getIndex());
      if (indexParam != null) {
        step.setIndex(indexParam);
      }
      return null;
    }

    @Override
    public final Object visit(final ArrayLiteral step) {
      // Each literal element is a reference, rewritten in place like an argument list.
      this.rewriteList(step, step.getElements());
      return null;
    }

    @Override
    public final Object visit(final ArrayLength step) {
      final Step array = this.visitor.visit(step, step.getArray());
      if (array != null) {
        step.setArray(array);
      }
      return null;
    }

    @Override
    public final Object visit(final NewArray step) {
      // Only the size expression is a reference of the allocation.
      final Step size = this.visitor.visit(step, step.getSize());
      if (size != null) {
        step.setSize(size);
      }
      return null;
    }

    /**
     * Any step routed to this general overload has no references visited and is left unchanged.
     */
    @Override
    protected final Object visit(final Step step) {
      // does nothing
      return null;
    }

    /** Rewrites instructions for specific mock methods. */
    static final class ArgumentRewriter implements MockActionVisitor<MockAction> {

      /**
       * node is the mock term owning the actions and is passed as parent for every action value.
       */
      private Step node;
      private Visitor visitor;

      public ArgumentRewriter(final Step node, final Visitor visitor) {
        this.node = node;
        this.visitor = visitor;
      }

      @Override
      public final MockAction visit(final AnswerAction action) {
        // A replaced answer keeps its original key and carries the new value; returning null
        // leaves the old action in the list.
        final Step newValue = this.visitor.visit(this.node, action.value);
        if (newValue == null) {
          return null;
        }
        return new AnswerAction(action.getKey(), newValue);
      }

      @Override
      public final MockAction visit(final ThrowAction action) {
        // Thrown and returned values are replaced the same way, by building a fresh action around
        // the new step.
        final Step newValue = this.visitor.visit(this.node, action.value);
        if (newValue == null) {
          return null;
        }
        return new ThrowAction(newValue);
      }

      @Override
      public final MockAction visit(final ReturnValueAction action) {
        final Step newValue = this.visitor.visit(this.node, action.value);
        if (newValue == null) {
          return null;
        }
        return new ReturnValueAction(newValue);
      }

      @Override
      public final MockAction visit(final DoNothingAction action) {
        // This action holds no step, so the visitor is not consulted and the action stays as it
        // is.
        return null;
      }

      @Override
      public final MockAction visit(final UnsupportedAction action) {
        // Like DoNothingAction, there is no step reference to visit.
        return null;
      }
    }
  }

  // --------------------------------------------------------------------------
  // Main Class Logic
  // --------------------------------------------------------------------------

  private final ClassLoader classLoader;

  /**
   * The class loader resolves receiver classes when matches tests assignability to Map.
   */
  public ReferenceVisitors(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public boolean matches(final MethodSignature sig) {
    // Rejects receivers whose class is not assignable to Map before looking at the method.
    if (!ValueRule.isAssignable(classLoader, Map.class, sig.className)) {
      return false;
    }

    // Matching is by descriptor suffix, so only these Object-typed get, getOrDefault, remove and
    // two-argument replace overloads qualify; containsKey or the three-argument replace, for
    // example, do not.
    if (!sig.toSignatureString().endsWith(".get:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !sig.toSignatureString().endsWith(".getOrDefault:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
        && !sig.toSignatureString().endsWith(".remove:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !sig.toSignatureString().endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
       ) {
        return false;
    }

    return true;
  }

  @Override
  public Provenance evaluate(final List<? extends Provenance> inputs) {
    // The result's provenance is the first input's, unchanged.
    return inputs.get(0);
  }

  @Override
  public ConstraintSet apply(final ConstraintSet constraints,
                             final MethodSignature sig,
                             final List<? extends Provenance> args) {
    // The second entry of args goes to MapConstraints.summaryForKey, and the constraint set it
    // returns is this rule's outcome.
    return constraints.getConstraint(MapConstraints.class).summaryForKey(args.get(1));
  }
}
