/*
 * Walks recorded effects of analysed code and turns them into constraints on method arguments.
 * applyAll builds the value and method rules, wraps the configuration in a CandidateSelector and
 * visits every effect with one recorder. For each effect the selector maps a provenance to its
 * ConstraintSet. Comparisons then add constant values, null markers or static field references to
 * that set, instanceof checks add the type name, and matched method calls let each method rule add
 * its own constraints. Array stores, field assignments and invokedynamic add nothing.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.symbolic.constraints.ConstraintVisitor;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.InvokeExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.symbolic.rules.IteratorNextRule;
import com.zalviren.symbolic.rules.ListGetRule;
import com.zalviren.symbolic.rules.MapOperationRule;
import com.zalviren.symbolic.rules.MethodRule;
import com.zalviren.symbolic.rules.ValueRule;
import com.zalviren.assertion.generator.core.MethodInvoker.Result;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.tir.dsl.parser.rules.ActionParser;
import com.zalviren.tir.dsl.parser.rules.MatcherParser;
import com.zalviren.tir.executor.MethodInvoker;
import com.zalviren.tir.utils.ListIndexOfHandler;
import com.zalviren.tir.utils.ReferenceVisitors;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

public class ConstraintRecorder implements ConstraintVisitor<Object> {

  /**
   * Resolves provenances to constraint sets; every visit here passes -1 as the extra int.
   */
  private final CandidateSelector context;
  private List<MethodRule> handlers;

  private ConstraintRecorder(CandidateSelector context, List<MethodRule> handlers) {
    this.context = context;
    this.handlers = handlers;
  }

  public static void applyAll(
      ArgumentConstraints configuration,
      Collection<Effect> effects,
      ClassLoader loader,
      Function<MethodSignature, Optional<FieldReference>> instances) {
    // Order matters, since CandidateSelector tries these value rules first to last and stops at
    // the first that resolves.
    List<ValueRule> valueHandlers =
        Arrays.asList(
            new ReferenceVisitors(loader),
            new ListGetRule(loader),
            new IteratorNextRule(loader),
            new MatcherParser(instances),
            new ActionParser(loader));
    // Unlike value rules, every matching method rule runs; see visitMethodCall.
    List<MethodRule> methodHandlers =
        Arrays.asList(new MapOperationRule(loader), new MethodInvoker(loader),
            new ListIndexOfHandler(loader));
    ConstraintRecorder visitor =
        new ConstraintRecorder(new CandidateSelector(configuration, valueHandlers), methodHandlers);
    effects.forEach(e -> e.accept(visitor));
  }

  private static boolean isNullConstant(Provenance provenance) {
    // True only for a field read with no instance, that is, a static field read.
    if (provenance instanceof FieldProvenance && ((FieldProvenance) provenance).instance == null) {
      return true;
    } else {
      return false;
    }
  }

  private void recordValue(@Nullable Object value, Provenance provenance) {
    ConstraintSet constraints;
    // A null constant marks the resolved set with both null and void constraints before the value
    // itself is added below.
    if (value == null && (constraints = provenance.accept(context, -1)) != null) {
      constraints.nullConstraint();
      constraints.voidConstraint();
    }
    // isEqualsCall is evaluated for its side effect: for an equals call it records the constant
    // side on the other argument, so the constant compared against the call's result is not added
    // here.
    if (provenance instanceof InvokeExpression
        && isEqualsCall((InvokeExpression) provenance)) {
      // nested comparison
    } else if ((constraints = provenance.accept(context, -1)) != null) {
      // The value is added as is, null included.
      constraints.addObjectConstraint(value);
    }
  }

  private void recordFieldValue(FieldReference field, Provenance provenance) {
    ConstraintSet constraints;
    // A comparison against a static field records that field reference on the set of the other
    // side.
    if ((constraints = provenance.accept(context, -1)) != null) {
      constraints.addFieldConstraint(field);
    }
  }

  private boolean isEqualsCall(InvokeExpression call) {
    if (call.method.methodName.equals("equals") &&
        call.method.descriptor.equals("(Ljava/lang/Object;)Z")) {
      // The argument list holds the receiver as well as the single Object parameter, hence two
      // entries.
      assert call.arguments.size() == 2
          : String.format("Expected 2 call arguments but got %d", call.arguments.size());
      Object value;
      Provenance arg;
      // When both arguments are constants, argument 0's value is recorded against argument 1; when
      // neither is, nothing is recorded, but the call still counts as an equals call.
      if (call.arguments.get(0) instanceof ConstantExpression) {
        value = ((ConstantExpression) call.arguments.get(0)).value;
        arg = call.arguments.get(1);
      } else if (call.arguments.get(1) instanceof ConstantExpression) {
        value = ((ConstantExpression) call.arguments.get(1)).value;
        arg = call.arguments.get(0);
      } else {
        return true;
      }
      ConstraintSet constraints;
      if ((constraints = arg.accept(context, -1)) != null) {
        constraints.addObjectConstraint(value);
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final Object visitArrayStore(
      Provenance array, Provenance index, Provenance value) {
    // This does not contribute to any argument constraints
    return null;
  }

  @Override
  public final Object visitFieldAssign(
      Provenance value, FieldReference field, Provenance instance) {
    // This does not contribute to any argument constraints
    return null;
  }

  @Override
  public final Object visitInstanceOf(
      Provenance provenance, String typeName) {
    ConstraintSet constraints;
    if ((constraints = provenance.accept(context, -1)) != null) {
      // The type name tested by instanceof becomes a string constraint on the checked value's set.
      constraints.stringConstraint(typeName);
    }
    return null;
  }

  @Override
  public final Object visitComparison(
      Provenance left, Provenance right, Result result) {
    // Constants are checked before static fields, so a constant compared with a static field is
    // recorded against the field read; with two constants, the left value is recorded against the
    // right side.
    if (left instanceof ConstantExpression) {
      recordValue(((ConstantExpression)left).value, right);
    } else if (right instanceof ConstantExpression) {
      recordValue(((ConstantExpression)right).value, left);
    } else if (isNullConstant(left)) {
      recordFieldValue(((FieldProvenance)left).field, right);
    } else if (isNullConstant(right)) {
      recordFieldValue(((FieldProvenance)right).field, left);
    }
    return null;
  }

  @Override
  public final Object visitInvokeDynamic(
      InvokeDynamicInsnNode invoke, List<? extends Provenance> arguments) {
    return null;
  }

  @Override
  public final Object visitMethodCall(
      MethodSignature method, boolean successful, List<? extends Provenance> args) {
    // Every matching handler runs in order and receives whatever the selector resolved for its
    // evaluated result, null included.
    for (MethodRule handler : handlers) {
      if (handler.matches(method)) {
        Provenance result = handler.evaluate(args);
        ConstraintSet constraints = result.accept(context, -1);
        handler.apply(constraints, method, args);
      }
    }
    return null;
  }
}
