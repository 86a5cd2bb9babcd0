/*
 * Holds the nodes of a test's step graph, kept in one insertion-ordered set plus per-kind indexes.
 * Operations are keyed by trace event in a TreeMap sorted by interval containment. Literals are
 * keyed by value, arguments and declarations by tag, and variables, rules, field references and
 * assignments by tag in maps of their own. Package-private add methods register nodes after
 * asserting that each one belongs to this graph and is new. replaceOperand and remove rewrite or
 * drop nodes by identity. accept walks the operations in event order, visiting operands before
 * each operation and releasing a rule's conditions once the calls their requirements reach have
 * been visited.
 */
package com.zalviren.cover.ris.extract.step;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.ris.stubbing.actions.DoNothingAction;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Dependency2;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
import com.zalviren.cover.ris.stubbing.actions.Trigger;
import com.zalviren.cover.ris.extract.step.nodes.Alternation;
import com.zalviren.cover.ris.extract.step.nodes.Argument;
import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Declaration;
import com.zalviren.cover.ris.extract.step.nodes.Invoke;
import com.zalviren.cover.ris.extract.step.nodes.Literal;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.extract.step.nodes.Reference;
import com.zalviren.cover.ris.extract.step.nodes.Variable;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.Tag;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A graph of the steps of a test, with its operations keyed by their trace events. */
public class StepGraph {

  private static final Logger log = LoggerFactory.getLogger(StepGraph.class);

  /** Orders events by interval: an event sorts after the events it contains, otherwise by start. */
  private static final Comparator<Event> stepOrder =
      (a, b) -> {
        // If a contains b, a sorts after b, so an enclosing event follows the events nested inside
        // it. For example, [2,10] comes after [4,6].
        if (a.contains(b)) {
          return 1;
        }
        if (b.contains(a)) {
          return -1;
        }
        // When neither event contains the other, the earlier start sorts first: starts 3 and 7
        // give -4. A result of 0 makes the TreeMap treat the two events as a single key.
        return a.getStart() - b.getStart();
      };

  /**
   * Every node of the graph, in the order it was added. registerNode and addOperation assert that
   * a node is never added twice.
   */
  private final Set<Node2> steps = new LinkedHashSet<>();

  /** Operations keyed by their event, ordered by {@link #stepOrder}. */
  private final TreeMap<Event, Operation<?>> stepsByKey = new TreeMap<>(stepOrder);

  /**
   * Shared by two key kinds: literals are keyed by their value, while arguments and declarations
   * are keyed by their tag. Any collision between the two kinds trips the assertions in addLiteral
   * and addTaggedNode.
   */
  private final Map<Object, Node2> literalsByKey = new LinkedHashMap<>();

  /** Variables by their tags. */
  private final Map<Tag, Variable> variablesByTarget = new LinkedHashMap<>();
  /** Rules by their tags. */
  private final Map<Tag, Rule> rulesByTarget = new LinkedHashMap<>();

  /** Field references by their tags. */
  private final Map<Tag, Reference> referencesByTarget = new LinkedHashMap<>();

  /**
   * Counts the indexes handed out by nextNodeIndex.
   */
  private int nodeCount;

  /** Field assignments by their tags. */
  private final Map<Tag, Assignment2> assignmentsByTarget = new LinkedHashMap<>();

  /**
   * @return a {@link GraphEditor} for this graph
   * @see GraphEditor
   */
  public final GraphEditor edit() {
    // Each call returns a new editor bound to this graph.
    return new GraphEditor(this);
  }

  /** @return the last call in order, or {@code null} if there isn't a call */
  @Nullable
  public final Call getLastCall() {
    // Builds the full list of calls on each call. The last entry in stepOrder is the latest call
    // to start that is not nested inside another call, or the enclosing call when calls nest.
    final List<Call> calls = getCalls();
    if (calls.isEmpty()) {
      return null;
    }
    return calls.get(calls.size() - 1);
  }

  /** @return all the steps of this graph, unmodifiable */
  public final Collection<Node2> getSteps() {
    return Collections.unmodifiableSet(steps);
  }

  /** @return the operations of this graph, ordered by {@link #stepOrder} */
  public final Collection<Operation<?>> getStepsInOrder() {
    // A live view of the TreeMap values, ordered so that nested events come before the events
    // enclosing them.
    return stepsByKey.values();
  }

  /** @return all the calls of this graph, in the order of {@link #getStepsInOrder()} */
  public final List<Call> getCalls() {
    return stepsByKey
        .values()
        .stream()
        .filter(Call.class::isInstance)
        .map(Call.class::cast)
        .collect(Collectors.toList());
  }

  /** @return all the assignments of this graph */
  public final Collection<Assignment2> getAssignments() {
    // A live values view, so removing an element through it also drops the map entry. The other
    // tag-keyed getters behave the same way.
    return assignmentsByTarget.values();
  }

  /** @return all the field references of this graph */
  public final Collection<Reference> getReferences() {
    return referencesByTarget.values();
  }

  /** @return all the variables of this graph */
  public final Collection<Variable> getVariables() {
    return variablesByTarget.values();
  }

  /** @return all the rules of this graph */
  public final Collection<Rule> getRules() {
    return rulesByTarget.values();
  }

  /**
   * Computes and returns all the requirements of all the rules of this graph as a new set.
   *
   * @return a new set of all the requirements
   */
  public final Set<Requirement> getDependencies() {
    // Flattens the actions of every rule into one newly built set, so a requirement shared by
    // several rules appears once.
    return rulesByTarget
        .values()
        .stream()
        .flatMap(step -> step.getActions().stream())
        .collect(CollectorUtils.toSet());
  }

  /**
   * Accept the visitor: visits every operation in order, after its operands, and each rule
   * condition once all the calls its requirements depend on have been visited.
   */
  public final void accept(final StepVisitor visitor) {
    // One set shared by the whole traversal. It records nodes, operations and conditions, so each
    // is passed to the visitor at most once even when many operations share an operand.
    final Set<Object> visited = new LinkedHashSet<>();
    visitor.beginTest();
    for (final Operation<?> step : stepsByKey.values()) {
      visitOperation(step, visitor, visited);
      // Rechecked after every operation, so a condition is emitted as soon as the last call it
      // depends on has been visited rather than at the end.
      visitRules(visitor, visited);
    }
    visitor.endTest();
  }

  private void visitOperation(
      final Operation<?> operation, final StepVisitor visitor, final Set<Object> visited) {
    // prepare
    if (operation.target != null) {
      // The target is visited before the operands, so the visitor sees the receiver first.
      visitNode(operation.target, visitor, visited);
    }
    // A Call visits all its operands, while an Invoke visits only its value. Any other Operation
    // subtype fails the assertion.
    if (operation instanceof Call) {
      for (final Node2 operand : operation.operands) {
        visitNode(operand, visitor, visited);
      }
    } else {
      assert operation instanceof Invoke
          : String.format("Unexpected invocation type: %s", operation.getClass().getName());
      visitNode(((Invoke) operation).value, visitor, visited);
    }
    // trigger
    visited.add(operation);
    // The operation is marked visited before its accept call. This lets visitRules count it as a
    // visited Call straight after this method returns.
    operation.accept(visitor);
  }

  private void visitNode(final Node2 node, final StepVisitor visitor, final Set<Object> visited) {
    // Shared operands are emitted once, at their first use.
    if (visited.contains(node)) {
      return;
    }
    // The node is marked before its operands are walked, so a cycle back to this node stops here
    // instead of recursing forever.
    visited.add(node);
    // Post-order: a declaration's or reference's operands are emitted before the node itself.
    if (node instanceof Declaration || node instanceof Reference) {
      for (Node2 operand : node.operands) {
        visitNode(operand, visitor, visited);
      }
      node.accept(visitor);
    } else if (node instanceof Alternation) {
      final Alternation alternation = (Alternation) node;
      visitNode(alternation.first, visitor, visited);
      visitNode(alternation.second, visitor, visited);
      node.accept(visitor);
    } else if (node instanceof Rule) {
      // A rule is emitted as soon as it is reached. Its conditions become eligible only now,
      // because visitRules requires the rule to be visited, which is why visitRules runs straight
      // away.
      final Rule rule = (Rule) node;
      rule.accept(visitor);
      visitRules(visitor, visited);
    } else {
      // Operations never reach this branch: accept visits them directly and marks them visited
      // first, so only leaf kinds remain.
      assert !(node instanceof Operation<?>)
          : "Invocation '" + node + "' should be already visited";
      assert node instanceof Argument
              || node instanceof Variable
              || node instanceof Literal
              || node instanceof Assignment2
          : String.format("Unexpected step type: %s", node.getClass().getName());
      node.accept(visitor);
    }
  }

  // Visit Rules and their Condition if required
  private void visitRules(final StepVisitor visitor, final Set<Object> visited) {
    // Scans every condition of every rule on each call, checking those still pending against the
    // current visited set.
    for (final Rule rule : rulesByTarget.values()) {
      for (Condition condition : rule.getMethodStubs()) {
        // A condition is eligible only if it has not been emitted yet and its owning rule has
        // already been visited.
        boolean compliant = !visited.contains(condition) && visited.contains(rule);
        if (compliant) {
          // Every call reachable from the requirements must already be visited
          compliant =
              condition
                  .getActions()
                  .stream()
                  .allMatch(
                      (requirement) -> {
                        // A requirement with a null result passes. Otherwise the walk goes through
                        // the operands of declarations, references and alternations, and the first
                        // unvisited Call it finds fails the whole condition.
                        Node2 node = requirement.getResult();
                        if (node != null) {
                          final Deque<Node2> deque = new ArrayDeque<>();
                          deque.add(node);
                          while (!deque.isEmpty()) {
                            node = deque.pop();
                            if (node instanceof Call) {
                              if (!visited.contains(node)) {
                                return false;
                              }
                            } else if (node instanceof Declaration
                                || node instanceof Reference
                                || node instanceof Alternation) {
                              // The operands are pushed without a visited check, so a node shared
                              // by several branches may be examined more than once during this
                              // walk.
                              deque.addAll(Arrays.asList(node.operands));
                            } else {
                              assert node instanceof Argument
                                      || node instanceof Variable
                                      || node instanceof Literal
                                      || node instanceof Rule
                                      || node instanceof Assignment2
                                  : String.format(
                                      "Unexpected step type: %s", node.getClass().getName());
                            }
                          }
                        }
                        return true;
                      });
        }
        if (compliant) {
          // The condition is marked before its result nodes are visited. That way, if visiting a
          // Rule among them triggers a nested visitRules, this condition is not emitted a second
          // time.
          visited.add(condition);
          condition
              .getActions()
              .stream()
              .map(Requirement::getResult)
              .filter(Objects::nonNull)
              .forEach((step) -> visitNode(step, visitor, visited));
          // Runs only after every non-null result of the condition has been visited.
          visitor.visitCondition(condition);
        }
      }
    }
  }

  /** @return the call for the event, if any */
  @Nullable
  public final Call findCall(final Invocation2 event) {
    return findStep(event, Call.class);
  }

  /** @return the invoke for the event, if any */
  @Nullable
  public final Invoke findInvoke(final FieldAssignment event) {
    return findStep(event, Invoke.class);
  }

  @Nullable
  private <T extends Operation<?>> T findStep(final Event event, final Class<T> type) {
    // The lookup goes through stepOrder, not equals: any stored event that compares as 0 with the
    // given event matches.
    final Operation<?> step = stepsByKey.get(event);
    if (step == null) {
      return null;
    }
    assert type.isAssignableFrom(step.getClass())
        : String.format(
            "Expected type to be assignable from %s but got %s",
            step.getClass().getName(), type.getName());
    //noinspection unchecked
    return (T) step;
  }

  /** @return the literal, argument or declaration for the key, if any */
  @Nullable
  public final Node2 findLiteral(@Nullable final Object value) {
    // The key may be null, since LinkedHashMap accepts a null key for a literal whose value is
    // null.
    return literalsByKey.get(value);
  }

  /** @return the variable for the tag, if any */
  @Nullable
  public final Variable findVariable(final Tag tag) {
    return variablesByTarget.get(tag);
  }

  /** @return the rule for the tag, if any */
  @Nullable
  public final Rule findRule(final Tag tag) {
    return rulesByTarget.get(tag);
  }

  /** @return the field reference for the tag, if any */
  @Nullable
  public final Reference findReference(final Tag tag) {
    return referencesByTarget.get(tag);
  }

  /** @return the field assignment for the tag, or null */
  public final Assignment2 findAssignment(final Tag tag) {
    return assignmentsByTarget.get(tag);
  }

  /** Removes all unreachable steps from this graph. */
  public final void retainReachable() {
    // The reachable nodes are exactly those that visitNode receives during a full accept traversal
    // starting from the operations.
    final Set<Node2> reachable = new LinkedHashSet<>();
    accept(
        new NoOpStepVisitor() {
          @Override
          public void visitNode(final Node2 node) {
            reachable.add(node);
          }
        });
    // Calling retainAll on each values() view removes every entry whose node was not reached.
    steps.retainAll(reachable);
    assignmentsByTarget.values().retainAll(reachable);
    rulesByTarget.values().retainAll(reachable);
    literalsByKey.values().retainAll(reachable);
    variablesByTarget.values().retainAll(reachable);
    referencesByTarget.values().retainAll(reachable);
  }

  private static String getRuleName(final Rule rule) {
    return rule.getName();
  }

  /**
   * Visits the step graph of the test and prints each visited node and condition.
   *
   * @return the step graph of the test, one entry per line
   * @see NoOpStepVisitor
   */
  @Override
  public String toString() {
    // The output uses the same traversal as accept, one indented line per node or condition,
    // between begin and end markers.
    final StringBuilder builder = new StringBuilder();
    final NoOpStepVisitor printer =
        new NoOpStepVisitor() {
          @Override
          public void visitNode(final Node2 node) {
            builder.append(' ');
            if (node instanceof Rule) {
              // Rules print their describe() text instead of toString().
              builder.append(((Rule) node).describe());
            } else {
              builder.append(node);
            }
            builder.append(ClassNames.lineSeparator);
          }

          @Override
          public void visitCondition(final Condition condition) {
            builder.append(' ');
            builder.append(condition);
            builder.append(ClassNames.lineSeparator);
          }
        };
    builder.append("== begin test ===");
    builder.append(ClassNames.lineSeparator);
    accept(printer);
    builder.append("== end test ===");
    return builder.toString();
  }

  /** @return the index of the next node made for this graph, which names it */
  public final int nextNodeIndex() {
    // Post-increment: the first call returns 0, the next returns 1, and so on.
    return nodeCount++;
  }

  final void addOperation(final Operation<?> operation) {
    assert operation.container == this : String.format("Expected step.container == this");
    assert !steps.contains(operation) : "Expected step to not be in steps";
    // Each event may key at most one operation. An event that compares as 0 with an existing key
    // also counts as taken.
    assert !stepsByKey.containsKey(operation.event) : "Expected the step to not be fixed";
    steps.add(operation);
    stepsByKey.put(operation.event, operation);
    assert stepsByKey.get(operation.event) == operation : "Expected step to be fixed";
  }

  final void addVariable(final Variable step) {
    putStep(variablesByTarget, step);
  }

  final void addDeclaration(final Declaration step) {
    addTaggedNode(step);
  }

  final void addAlternation(final Alternation step) {
    registerNode(step);
  }

  final void addArgument(final Argument step) {
    addTaggedNode(step);
  }

  final void addLiteral(final Literal step) {
    registerNode(step);
    // Keyed by the literal's value. The assertion rejects a second literal with an equal value,
    // and also an argument or declaration whose tag equals that value.
    final Node2 replaced = literalsByKey.put(step.value, step);
    assert replaced == null
        : "Literal map contained step '" + replaced + "' when trying to add '" + step + "'";
  }

  final void addRule(final Rule step) {
    putStep(rulesByTarget, step);
  }

  final void addReference(final Reference step) {
    putStep(referencesByTarget, step);
  }

  final void addAssignment(final Assignment2 step) {
    putStep(assignmentsByTarget, step);
  }

  /**
   * Shared by the tag-keyed kinds: it registers the node in steps, then indexes it by tag,
   * asserting that no earlier node holds that tag.
   */
  private <V extends Node2> void putStep(final Map<Tag, V> map, final V step) {
    registerNode(step);
    assert !map.containsKey(step.tag) : "Did not expect the map to contain the step value";
    map.put(step.tag, step);
  }

  private void addTaggedNode(final Node2 step) {
    registerNode(step);
    assert step instanceof Argument || step instanceof Declaration
        : String.format("Unexpected step type: %s", step.getClass().getName());
    // Arguments and declarations go into the literal map under their tag, not a value.
    Node2 replaced = literalsByKey.put(step.tag, step);
    assert replaced == null
        : "Literal map contained step '" + replaced + "' when trying to add '" + step + "'";
  }

  /**
   * Every add path passes through here or through addOperation, which keeps steps a superset of
   * all the indexes.
   */
  private void registerNode(final Node2 step) {
    assert step.container == this : String.format("Expected step.container == this");
    assert !steps.contains(step) : "Expected step to not be in steps";
    steps.add(step);
  }

  /**
   * Replaces every identity use of oldNode in operands, targets, Invoke values and rule
   * requirements, and returns how many slots matched. For example, a Call with oldNode as its
   * target and as two of its operands gives 3. Passing the same node twice only counts the uses
   * and changes nothing.
   */
  public final int replaceOperand(final Node2 oldNode, final Node2 newNode) {
    int count = 0;
    for (Node2 step : steps) {
      if (step instanceof Argument || step instanceof Literal || step instanceof Variable || step instanceof Assignment2) {
        // Leaf kinds are asserted to have no operands, so their arrays are never scanned.
        assert step.operands.length == 0
            : String.format("Expected 0 opernads but got %d", step.operands.length);
      } else if (step instanceof Rule) {
        count += replaceInRule((Rule) step, oldNode, newNode);
      } else {
        assert step instanceof Declaration
                || step instanceof Alternation
                || step instanceof Call
                || step instanceof Invoke
                || step instanceof Reference
            : String.format("Unexpected step type: %s", step.getClass().getName());
        for (int i = 0; i < step.operands.length; i++) {
          if (step.operands[i] == oldNode) {
            step.operands[i] = newNode;
            count++;
          }
        }
        if (step instanceof Operation<?>) {
          final Operation<?> invocation = (Operation<?>) step;
          if (invocation.target == oldNode) {
            invocation.target = newNode;
            count++;
          }
          if (step instanceof Invoke) {
            final Invoke invoke = (Invoke) invocation;
            if (invoke.value == oldNode) {
              invoke.value = newNode;
              count++;
            }
          }
        }
      }
    }
    return count;
  }

  /**
   * A Dependency2 is rewritten through its node field, and a Trigger through setException when its
   * result is oldStep. A DoNothingAction has nothing to replace.
   */
  private static int replaceInRule(final Rule step, final Node2 oldStep, final Node2 newStep) {
    int count = 0;
    for (Condition condition : step.getMethodStubs()) {
      for (Requirement requirement : condition.getActions()) {
        if (requirement instanceof Dependency2) {
          final Dependency2 dependency = (Dependency2) requirement;
          if (dependency.node == oldStep) {
            dependency.node = newStep;
            count++;
          }
        } else if (requirement instanceof Trigger) {
          final Trigger trigger = (Trigger) requirement;
          if (trigger.getResult() == oldStep) {
            trigger.setException(newStep);
            count++;
          }
        } else {
          assert requirement instanceof DoNothingAction
              : String.format("Unexpected action type: %s", requirement.getClass().getName());
        }
      }
    }
    return count;
  }

  public final void remove(final Node2 step) {
    // Replacing the node with itself counts its uses without changing the graph. Any remaining use
    // aborts the removal before anything is altered.
    final int uses = replaceOperand(step, step);
    if (uses != 0) {
      final String message =
          "Cannot remove step '" + step.getLabel() + "': it has " + uses + " uses";
      throw new IllegalArgumentException(message);
    }
    steps.remove(step);
    if (step instanceof Operation) {
      // An operation is removed from the TreeMap through its values view, so the event key does
      // not need to be looked up.
      stepsByKey.values().remove(step);
    } else if (step instanceof Argument || step instanceof Declaration || step instanceof Literal) {
      literalsByKey.values().remove(step);
    } else if (step instanceof Rule) {
      rulesByTarget.values().remove(step);
    } else if (step instanceof Variable) {
      variablesByTarget.values().remove(step);
    } else if (step instanceof Assignment2) {
      assignmentsByTarget.values().remove(step);
    } else if (step instanceof Reference) {
      referencesByTarget.values().remove(step);
    } else {
      // Alternations are indexed only in steps, so there is nothing more to remove.
      assert step instanceof Alternation
          : String.format("Unexpected step type: %s", step.getClass().getName());
    }
  }
}
