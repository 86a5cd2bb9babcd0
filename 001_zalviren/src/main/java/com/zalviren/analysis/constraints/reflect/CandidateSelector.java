/*
 * Resolves a provenance to the ConstraintSet that describes it, or returns null when none applies.
 * Method parameters map directly to the argument sets held by the configuration. Field reads,
 * matched invocations and static array loads visit an inner provenance with this same selector and
 * build on the set found there. Every other kind of value returns null, and the int is only passed
 * on to nested visits.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.symbolic.opcodes.ArithmeticOp;
import com.zalviren.symbolic.opcodes.UnaryOp;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.symbolic.constraints.provenance.ValueVisitor;
import com.zalviren.symbolic.rules.ValueRule;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;
import com.zalviren.tir.utils.SetUtils;

import java.util.List;

import javax.annotation.Nullable;

public final class CandidateSelector implements ValueVisitor<ConstraintSet> {
  /**
   * Source of the per-argument sets that end every successful resolution chain.
   */
  private final ArgumentConstraints configuration;
  /**
   * Value rules, tried in list order for invocation expressions.
   */
  private final List<ValueRule> candidates;

  public CandidateSelector(ArgumentConstraints configuration,
      List<ValueRule> candidates) {
    this.configuration = configuration;
    this.candidates = candidates;
  }

  @Override
  public final ConstraintSet visitConstant(Object value, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitParam(int argument, int arg) {
    // Base case of the recursion: the argument index selects the set held by the configuration.
    return configuration.constraintForArgument(argument);
  }

  @Override
  public final ConstraintSet visitArrayLength(Provenance value, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitNoValue(int argument) {
    return null;
  }

  @Override
  public final ConstraintSet visitArguments(List<Provenance> value, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitLabel(LabelNode label, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitUnaryOp(Provenance operand, UnaryOp operator, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitArithmetic(Provenance lhs, Provenance rhs, ArithmeticOp operator, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitInvokeExpression(MethodSignature method, List<Provenance> arguments, int arg) {
    // The first rule that matches and whose evaluated provenance resolves wins; a matching rule
    // that resolves to null does not stop the search, so later rules still get a turn.
    for (ValueRule rule : candidates) {
      if (rule.matches(method)) {
        Provenance provenance = rule.evaluate(arguments);
        ConstraintSet constraints;
        if ((constraints = provenance.accept(this, arg)) != null) {
          // The rule derives the returned set from the resolved one, using the method and its
          // original arguments.
          return rule.apply(constraints, method, arguments);
        }
      }
    }
    return null;
  }

  @Override
  public final ConstraintSet visitArgumentList(MethodSignature method, List<Provenance> arguments, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitInstanceOfValue(Provenance value, String typeName, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitFieldRead(@Nullable Provenance instance, FieldReference field, int arg) {
    ConstraintSet constraints;
    // Static reads have no instance and give null; for an instance read, the set found for the
    // instance is narrowed to the named field.
    if (instance != null && (constraints = instance.accept(this, arg)) != null) {
      return constraints.fieldConstraint(field);
    } else {
      return null;
    }
  }

  @Override
  public final ConstraintSet visitInvokeDynamicValue(
      InvokeDynamicInsnNode dynamicInvoke, List<Provenance> arguments, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitInstruction(AbstractInsnNode instruction, int arg) {
    return null;
  }

  @Override
  public final ConstraintSet visitArrayLoad(Provenance value, Provenance compare, int arg) {
    new SetUtils();
    // Comparison against a static field
    if (value instanceof FieldProvenance && ((FieldProvenance) value).instance == null) {
      ConstraintSet s;
      if ((s = compare.accept(this, arg)) != null) {
        return s.arrayFieldConstraint(((FieldProvenance)value).field);
      }
    }
    return null;
  }
}
