/*
 * Builds ArrangeStep views that each point at one slot inside an extracted node. Each view can
 * read the slot's current value through getSource and overwrite it through setResult. It also
 * reports the node that owns the slot (sink), the operation that consumes it, the producer node
 * and an optional Requirement edge. The views keep references to the live nodes rather than
 * copies, so setResult changes the shared node in place, and any later getSource sees the new
 * value. The factory methods choose the subclass: indexed and field views work on operand arrays,
 * while the mock view sends writes into the edge itself.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.ris.stubbing.actions.Dependency2;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Trigger;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.extract.step.nodes.Reference;

import javax.annotation.Nullable;

/**
 * Implementations of getters and setters to previously extracted expression steps.
 *
 */
public final class StepAccessors {

  private StepAccessors() {
  }

  /**
   * The slot is operation.target, and operation serves as its own sink, consumer and producer; the
   * constructor asserts that target is non-null.
   */
  public static ArrangeStep forThis(Operation<?> operation) {
    return new ThisAccessor(operation);
  }

  /**
   * The index must lie in [0, invocation.operands.length); this is checked only when assertions
   * are enabled.
   */
  public static ArrangeStep forOperand(int index, Call invocation) {
    return new OperandAccessor(index, invocation);
  }

  /**
   * Selects Alternation.first, which is kept equal to operands[0].
   */
  public static ArrangeStep forBeanField(
      Alternation expression, @Nullable Requirement edge, Operation<?> operation) {
    return new FieldAccessor(expression, true, edge, operation);
  }

  /**
   * Selects Alternation.second, which is kept equal to operands[1].
   */
  public static ArrangeStep forBeanStep(
      Alternation expression, @Nullable Requirement edge, Operation<?> operation) {
    return new FieldAccessor(expression, false, edge, operation);
  }

  /**
   * A Declaration gets an IndexedStepAccessor; every other node is expected to be a Reference.
   */
  public static ArrangeStep forIndexedStep(
      int index, Node2 step, @Nullable Requirement edge, Operation<?> operation) {
    if (step instanceof Declaration) {
      Declaration v = (Declaration) step;
      return new IndexedStepAccessor(index, v, edge, operation);
    } else {
      assert (step instanceof Reference)
          : String.format(
              "Expected step of type SpringBeanInitStep but got %s", step.getClass().getName());
      // With assertions disabled, a node that is not a Reference fails here with
      // ClassCastException.
      Reference lambda = (Reference) step;
      return new IndexedInitAccessor(index, lambda, edge, operation);
    }
  }

  /**
   * Unlike the other factories, the edge is required, and it must be a Dependency2 or a Trigger.
   */
  public static ArrangeStep forMockAction(Requirement edge, Operation<?> operation) {
    return new MockActionAccessor(edge, operation);
  }

  public static ArrangeStep forStepField(Invoke expression) {
    return new StepFieldAccessor(expression);
  }

  /**
   * Holds the sink, consumer, producer and edge shared by the indexed and field views; subclasses
   * supply only getSource and setResult.
   */
  abstract static class BaseAccessor<T extends Node2> implements ArrangeStep {

    final T step;
    private Operation<?> operation;
    /**
     * The producer is fixed at construction and does not change afterwards.
     */
    private Node2 current;

    /**
     * Constructs a base implementation.
     *
     * @param step extracted object
     * @param edge context assignment between step and operation.
     * @param operation method call the step operates on.
     */
    public BaseAccessor(T step, @Nullable Requirement edge, Operation<?> operation) {
      this.step = step;
      // With an edge, the producer is the mock behind edge.methodStub; with a null edge, the
      // producer falls back to the operation itself.
      this.current = edge != null ? edge.methodStub.mock : operation;
      this.edge = edge;
      this.operation = operation;
    }

    @Override
    public final Node2 getSink() {
      return step;
    }

    @Override
    public final Operation<?> getConsumer() {
      return operation;
    }

    @Override
    public final Node2 getProducer() {
      return current;
    }

    /**
     * Null means the step reaches the operation without a stub context.
     */
    @Nullable
    private final Requirement edge;

    @Override
    @Nullable
    public final Requirement getEdge() {
      return edge;
    }
  }

  /**
   * The slot is step.operands[index]; the bounds are asserted after super so that step is already
   * stored.
   */
  abstract static class IndexedAccessor<T extends Node2> extends BaseAccessor<T> {

    private final int index;

    /**
     * Constructs an indexed implementation.
     *
     * @param index operand index
     * @param step extracted object
     * @param edge context assignment between step and operation.
     * @param operation method call the step operates on.
     */
    public IndexedAccessor(
        int index, T step, @Nullable Requirement edge, Operation<?> operation) {
      super(step, edge, operation);
      assert index >= 0 : String.format("Expected index >= 0 but got %d", index);
      // When assertions are off, a bad index surfaces later as ArrayIndexOutOfBoundsException in
      // getSource or setResult.
      assert index < step.operands.length
          : String.format("Expected index < %d but got %d", step.operands.length, index);
      this.index = index;
    }

    @Override
    public final Node2 getSource() {
      return step.operands[index];
    }

    @Override
    public final void setResult(Node2 argument) {
      // Writes into the step's own operand array, so every holder of step sees the new argument.
      step.operands[index] = argument;
    }
  }

  /**
   * Object.this_.
   */
  static final class ThisAccessor implements ArrangeStep {

    private final Operation<?> operation;

    public ThisAccessor(Operation<?> operation) {
      // getSource returns target directly, so a null target would only show up as a null source.
      assert operation.target != null : "Expected non-null instance.this_";
      this.operation = operation;
    }

    @Override
    public final Node2 getSource() {
      return operation.target;
    }

    @Override
    public final Node2 getSink() {
      return operation;
    }

    @Override
    public final Operation<?> getConsumer() {
      return operation;
    }

    @Override
    public final Node2 getProducer() {
      return operation;
    }

    @Override
    @Nullable
    public final Requirement getEdge() {
      return null;
    }

    @Override
    public final void setResult(Node2 argument) {
      // Replaces the receiver of the operation.
      operation.target = argument;
    }
  }

  static final class IndexedStepAccessor extends IndexedAccessor<Node2> {

    /**
     * Creates a new accessor.
     *
     * @param index operand index
     * @param v extracted object
     * @param edge context assignment between step and operation.
     * @param operation method call the step operates on.
     */
    public IndexedStepAccessor(
        int index, Declaration v, @Nullable Requirement edge, Operation<?> operation) {
      super(index, v, edge, operation);
    }
  }

  /**
   * Reads and writes one half of an Alternation, keeping the named field and its operand slot
   * aligned.
   */
  static final class FieldAccessor extends BaseAccessor<Alternation> {

    /**
     * True means the first half (operands[0]); false means the second half (operands[1]).
     */
    private final boolean first;

    /**
     * Creates a new accessor.
     *
     * @param step extracted object
     * @param first select first or second step in bean binding
     * @param edge context assignment between step and operation.
     * @param operation method call the step operates on.
     */
    public FieldAccessor(
        Alternation step, boolean first, @Nullable Requirement edge, Operation<?> operation) {
      super(step, edge, operation);
      this.first = first;
    }

    @Override
    public final Node2 getSource() {
      return first ? step.first : step.second;
    }

    @Override
    public final void setResult(Node2 argument) {
      if (first) {
        // The chained assignment updates the field and the operand array together, so a reader
        // that uses either one sees the same node.
        step.first = step.operands[0] = argument;
      } else {
        step.second = step.operands[1] = argument;
      }
    }
  }

  /**
   * Views one argument of a Call; the call is sink, consumer and producer, and there is no edge.
   */
  static final class OperandAccessor implements ArrangeStep {

    private final int index;
    private final Call call;

    /**
     * The index is not re-checked in getSource or setResult, so the constructor's assertion is the
     * only guard.
     */
    public OperandAccessor(int index, Call call) {
      assert index >= 0 : String.format("Expected index >= 0 but got %d", index);
      assert index < call.operands.length
          : String.format(
              "Expected index < invocation.operands.length but index = %d and "
                  + "invocation.operands.length = %d",
              index, call.operands.length);
      this.index = index;
      this.call = call;
    }

    @Override
    public final Node2 getSource() {
      return call.operands[index];
    }

    @Override
    public final Node2 getSink() {
      return call;
    }

    @Override
    public final Operation<?> getConsumer() {
      return call;
    }

    @Override
    public final Node2 getProducer() {
      return call;
    }

    @Override
    @Nullable
    public final Requirement getEdge() {
      return null;
    }

    @Override
    public final void setResult(Node2 argument) {
      call.operands[index] = argument;
    }
  }

  /**
   * Step produced by a mock return or throw action.
   */
  static final class MockActionAccessor implements ArrangeStep {

    private final Requirement edge;
    private final Operation<?> operation;

    public MockActionAccessor(Requirement edge, Operation<?> operation) {
      assert edge instanceof Dependency2 || edge instanceof Trigger
          : String.format("Expected mock return or throw action but got %s", edge.getClass().getName());
      this.edge = edge;
      this.operation = operation;
    }

    @Override
    public final Node2 getSource() {
      // The value comes from edge.getResult(), so reads always reflect the edge's latest setting.
      Node2 step = edge.getResult();
      assert step != null : "Expected non-nul step";
      return step;
    }

    @Override
    public final Node2 getSink() {
      // The mock behind the stub is both the sink and the producer, while the consumer stays the
      // operation passed in.
      return edge.methodStub.mock;
    }

    @Override
    public final Operation<?> getConsumer() {
      return operation;
    }

    @Override
    public final Node2 getProducer() {
      return edge.methodStub.mock;
    }

    @Override
    public final Requirement getEdge() {
      return edge;
    }

    @Override
    public final void setResult(Node2 argument) {
      // The two type checks are independent: a Dependency2 has its node replaced, and a Trigger
      // gets a new exception. The constructor assertion keeps other edge types out, but with
      // assertions disabled such an edge would make this method do nothing.
      if (edge instanceof Dependency2) {
        ((Dependency2) edge).node = argument;
      }
      if (edge instanceof Trigger) {
        ((Trigger) edge).setException(argument);
      }
    }
  }

  /**
   * Same slot logic as IndexedStepAccessor, but for a Reference step.
   */
  static final class IndexedInitAccessor extends IndexedAccessor<Node2> {

    /**
     * Creates a new accessor.
     *
     * @param index operand index
     * @param lambda extracted object
     * @param edge context assignment between step and operation.
     * @param operation method call the step operates on.
     */
    public IndexedInitAccessor(
        int index, Reference lambda, @Nullable Requirement edge, Operation<?> operation) {
      super(index, lambda, edge, operation);
    }
  }

  /**
   * Step.step (where step is instance of Step).
   */
  static final class StepFieldAccessor implements ArrangeStep {

    /**
     * The single node this view reads, rewrites and reports in every role.
     */
    private final Invoke expression;

    /**
     * Reads and rewrites expression.value. The expression itself is sink, consumer and producer,
     * and there is no edge.
     */
    public StepFieldAccessor(Invoke expression) {
      this.expression = expression;
    }

    @Override
    public final Node2 getSource() {
      return expression.value;
    }

    @Override
    public final Node2 getSink() {
      return expression;
    }

    @Override
    public final Operation<?> getConsumer() {
      return expression;
    }

    @Override
    public final Node2 getProducer() {
      return expression;
    }

    @Override
    @Nullable
    public final Requirement getEdge() {
      return null;
    }

    @Override
    public final void setResult(Node2 argument) {
      expression.value = argument;
    }
  }
}
