package com.zalviren.cover.ris.extract.step;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.InstanceInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The GraphEditor builds the step graph of a test from the recorded trace
 * events.
 *
 * Most of its factory methods return an existing matching node when the graph
 * already holds one, and only create and register a new node otherwise.
 */
public class GraphEditor {

  private final StepGraph steps;
  /**
   * Insertion-ordered map from tag to the node used when resolving operands; registering the same
   * tag again replaces its node.
   */
  private Map<Tag, Node2> tags;

  public GraphEditor(StepGraph steps) {
    this.steps = steps;
    tags = new LinkedHashMap<>();
  }

  /**
   * Registers the node to use for a tag when operands are resolved.
   */
  public
  final void registerStep(Tag id, Node2 step) {
    // Affects only operands resolved after this call; nodes already built keep the operands they
    // were given.
    tags.put(id, step);
  }

  /**
   * Returns the call node for an invocation. If none exists yet, a new one is
   * created with its resolved operands and target and registered in the graph.
   */
  public
  final Call invocationStep(Invocation2 invocation, @Nullable Node2 preceding, Node2... operands) {
    Call step;
    // An existing call is returned unchanged, so the preceding node and operands passed here are
    // ignored for it.
    if (null != (step = steps.findCall(invocation))) {
      return step;
    }

    // Operands are matched by position to the invocation arguments. A non-null operand wins;
    // otherwise the tag registry is used, then the tag's assignment node. Example: with 3
    // arguments and 1 operand, arguments 2 and 3 are resolved by tag.
    operands = resolveOperands(invocation.arguments, operands);
    Node2 target = invocationTarget(invocation, preceding);

    step = new Call(steps, invocation.method, invocation, target, operands);
    steps.addOperation(step);
    return step;
  }

  /**
   * This specializes the invocationStep factory for reflected method invocations:
   * the invoked method is given explicitly, and the operands are used as they are
   * passed instead of being resolved from the invocation arguments.
   */
  public
  final Call reflectedInvocationStep(MethodSignature method, Invocation2 invocation,
                                     @Nullable Node2 target, Node2... operands) {
    Call step;
    if (null != (step = steps.findCall(invocation))) {
      return step;
    }

    // These operands are not resolved, so none may be null; this is only checked when assertions
    // are enabled.
    for (Node2 operand : operands) {
      assert operand != null : "Expected non-null argument";
    }

    step = new Call(steps, method, invocation, target, operands);
    steps.addOperation(step);
    return step;
  }

  /**
   * This calls invocationStep with no operands or preceding step.
   */
  public
  final Call simpleInvocationStep(Invocation2 invocation) {
    // With no operands, every argument is resolved from the tag registry or from an assignment
    // node.
    return invocationStep(invocation, null/* no preceding step */);
  }

  /**
   * Returns the mock for a tag, creating and registering it if it does not exist
   * yet.
   */
  public
  final Rule mockBeanNamed(Tag id, @Nullable String className, @Nullable String springBeanName) {
    Rule mock;
    // An existing mock is returned as is; the class and bean names of later calls are ignored.
    if (null == (mock = steps.findRule(id))) {
      mock = new Rule(steps, id, className, springBeanName);
      steps.addRule(mock);
    }
    return mock;
  }

  public
  final Rule mockBean(Tag id, @Nullable String className) {
    return mockBeanNamed(id, className, null);
  }

  /**
   * Returns the reference node for a bean. If none exists yet, a new one is
   * created with the resolved dependent beans as operands.
   */
  public
  final Reference attributeStep(Bean attr, Node2... dependentBeans) {
    /* If the attribute already exists then always return its step. */
    Reference step;
    // The lookup is by attr.bean, so the assertion below requires the found reference to hold an
    // equal attribute.
    if (null == (step = steps.findReference(attr.bean))) {
      dependentBeans = resolveOperands(attr.dependencies, dependentBeans);
      step = new Reference(steps, attr, dependentBeans);
      steps.addReference(step);
    }

    assert step.attribute.equals(attr) : "Expected matching attributes";
    // Holds for new and found references alike, because resolveOperands returns exactly one
    // operand per dependency.
    assert step.operands.length == attr.dependencies.length : String.format(
            "Expected step.operands.length == attr.dependentBeans.length but step.operands.length = %d and attr.dependentBeans.length = %d",
            step.operands.length, attr.dependencies.length);

    return step;
  }

  /**
   * Returns the literal node for a constant value, reusing an existing one for
   * the same value.
   */
  public
  final Literal constantStep(@Nullable Object value) {
    Node2 step;
    if (null != (step = steps.findLiteral(value))) {
      // The cast throws if the node found for this value is not a Literal.
      return (Literal) step;
    }

    Literal literal = new Literal(steps, value);
    steps.addLiteral(literal);
    return literal;
  }

  /**
   * Returns the argument node for a class value, reusing an existing one for
   * the same value.
   */
  public
  final Argument fieldValueStep(ClassValue arg) {
    Node2 step;
    // This uses the same lookup as constantStep, so a node found for a class value must be an
    // Argument.
    if (null != (step = steps.findLiteral(arg))) {
      return (Argument) step;
    }
    Argument field = new Argument(steps, arg);
    steps.addArgument(field);
    return field;
  }

  /**
   * Returns the declaration node for an array value, reusing an existing one for
   * the same value; a new one gets the resolved array values as operands.
   */
  public
  final Declaration constructorStep(ArrayValue array, Node2... operands) {
    Node2 step;
    if (null != (step = steps.findLiteral(array))) {
      return (Declaration) step;
    }
    operands = resolveOperands(array.values, operands);
    Declaration declaration;
    // A new declaration gets one operand per array element.
    steps.addDeclaration(declaration = new Declaration(steps, array, operands));
    return declaration;
  }

  /**
   * Returns the variable node for a field, creating it if it does not exist yet.
   */
  public
  final Variable fieldStep(Tag id, FieldReference field) {
    Variable step;
    if (null == (step = steps.findVariable(id))) {
      steps.addVariable(step = new Variable(steps, id, field));
    }
    return step;
  }

  /**
   * Returns the invoke node for a field assignment. If none exists yet, a new
   * one is created with its target and the resolved assigned value.
   */
  public
  final Invoke deferredStep(FieldAssignment call, @Nullable Node2 thisStep, @Nullable Node2 valueStep) {
    Invoke step;
    if (null != (step = steps.findInvoke(call))) {
      return step;
    }

    Node2 target = invocationTarget(call, thisStep);
    // A non-null value node wins; otherwise the assigned value is resolved from the tag registry or
    // the tag's assignment node.
    Node2 value = resolveStep(call.value, valueStep);
    steps.addOperation(step = new Invoke(steps, call, target, value));
    return step;
  }

  /**
   * Creates and registers a new alternation node between two nodes.
   */
  public
  final Alternation argumentStep(Tag alternation, Node2 left, Node2 right) {
    Alternation step;
    // Alternations are never reused; each call adds a new node, even for the same tag.
    steps.addAlternation(step = new Alternation(steps, left, right, alternation));
    return step;
  }

  /**
   * Returns the assignment node for a tag, creating it if it does not exist yet.
   */
  public
  final Assignment2 variableStep(Tag id) {
    Assignment2 step;
    if (null == (step = steps.findAssignment(id))) {
      steps.addAssignment(step = new Assignment2(steps, id));
    }
    return step;
  }

  // - - - - - - - - - - - utils

  @Nullable
  private Node2 invocationTarget(Event invocation, @Nullable Node2 preceding) {
    // Constructor events never get a target, even when a preceding node is given.
    if (invocation instanceof ConstructorInvocation) {
      return null; // Ctor(args) has no target
    } else {
      assert invocation instanceof InstanceInvocation ||
              invocation instanceof FieldAssignment : String.format("Unexpected invocation type: %s", invocation.getClass().getName());
      // Static events have no receiver, so the preceding node is ignored.
      if (invocation.isStatic()) {
        return null; // Foo.Bar() has no target
      } else {
        // The receiver resolves to the preceding node if one is given, otherwise by its tag.
        assert invocation.target != null : "Expected non-null invocation.this_";

        // this.foo.bar() has a target node
        return resolveStep(invocation.target, preceding);
      }
    }
  }

  private Node2[] resolveOperands(Tag[] keys, Node2[] values) {
    // The result length follows keys: extra values are dropped, and missing ones are resolved by
    // tag.
    Node2[] operands = new Node2[keys.length];

    for (int i = 0; i < keys.length; i++) {
      Node2 arg = values.length > i ? values[i] : null;
      operands[i] = resolveStep(keys[i], arg);
    }
    return operands;
  }

  private Node2 resolveStep(Tag id, @Nullable Node2 step) {
    if (null == step) {
      // An explicit node takes precedence over the tag registry.
      step = tags.get(id);
    }

    // This creates and registers an assignment node if needed, so resolveStep never returns null.
    if (null == step) {
      // fall back to the assignment node of the tag
      step = variableStep(id);
    }
    return step;
  }
}
