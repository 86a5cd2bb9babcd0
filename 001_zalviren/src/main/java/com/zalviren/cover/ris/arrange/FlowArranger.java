/*
 * Fills resolution sites in a step graph one at a time until none remain. arrange scans the
 * graph's operations in order. The first operation whose dependency tree holds an Assignment2 node
 * in a searched slot yields an ArrangeStep for that site. The resolver builds a node for it,
 * setResult installs that node, and the scan starts again from the beginning. The search is
 * depth-first over targets, operands, rule actions and alternation branches. A visited set keeps
 * shared or cyclic nodes to one walk per consumer. Once no site is left, unreachable nodes are
 * pruned.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.ExtractionFromTraceMessage;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.stubbing.actions.Rule;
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
import com.zalviren.cover.ris.extract.strategy.InvocationSelector;
import com.zalviren.cover.logging.LogSupport;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class FlowArranger {
  private static final Logger logger = LogSupport.getLogger(FlowArranger.class);

  private final TestDocument context;
  private final InvocationSelector resolver;
  private final StepGraph graph;

  public FlowArranger(TestDocument context, InvocationSelector resolver) {
    this.context = context;
    this.resolver = resolver;
    this.graph = context.inputFlow;
  }

  public final void arrange() {
    // Each round rescans from the first operation, since installing a result can change which
    // sites exist. The loop ends only when a full scan finds none, so it relies on setResult
    // taking away the site it was given.
    do {
      ArrangeStep found = null;
      for (Operation<?> consumer : this.graph.getStepsInOrder()) {
        found = this.findResolution(consumer);
        if (found != null) {
          break;
        }
      }

      if (found == null) {
        // Pruning happens only here, after every site has been filled.
        graph.retainReachable();
        int calls = this.graph.getCalls().size();
        int steps = this.graph.getSteps().size();
        return;
      }

      Node2 step = this.resolver.resolve(found.getSource().tag, found, graph);
      // A site the resolver cannot fill stops the whole arrangement with an error pointing at the
      // target's start.
      if (step == null) {
        throw new BaseException(new ExtractionFromTraceMessage(context.target.getStart(), null));
      }

      found.setResult(step);
    } while (true);
  }

  /**
   * Searches the target first, then a Call's operands left to right or an Invoke's value, and the
   * first hit wins. For example, a Call with operands Literal and Assignment2 gets nothing from
   * the Literal and returns forOperand(1, call). All these searches share one visited set.
   */
  private ArrangeStep findResolution(Operation<?> operation) {
    Set<Node2> visited = new LinkedHashSet<>();
    ArrangeStep step = null;

    if (operation.target != null) {
      if (operation.target instanceof Assignment2) {
        return StepAccessors.forThis(operation);
      } else {
        step = this.findResolution(operation.target, null, operation, visited);

        if (step != null) {
          return step;
        }
      }
    }

    if (operation instanceof Call) {
      for (int pos = 0; pos < operation.operands.length; pos++) {
        Node2 operand = operation.operands[pos];
        if (operand instanceof Assignment2) {
          step = StepAccessors.forOperand(pos, (Call) operation);
          break;
        }

        step = this.findResolution(operand, null, operation, visited);

        if (step != null) {
          break;
        }
      }
    } else {
      assert (operation instanceof Invoke)
          : String.format("Unexpected consumer type: %s", operation.getClass().getName());

      // Any consumer that is not a Call is handled as an Invoke, whose only searched slot is its
      // value.
      Node2 operand = ((Invoke) operation).value;

      if (operand instanceof Assignment2) {
        step = StepAccessors.forStepField((Invoke) operation);
      } else {
        step = this.findResolution(operand, null, operation, visited);
      }
    }

    return step;
  }

  @Nullable
  private ArrangeStep findResolution(
      Node2 node, @Nullable Requirement constraint, Operation<?> operation, Set<Node2> visited) {
    // A node already seen for this consumer yields nothing, which also stops cycles.
    if (!visited.contains(node)) {
      visited.add(node);
    } else {
      return null;
    }

    // Inside a rule, each action's Requirement replaces the incoming constraint, so a site found
    // below it is tied to that action. Actions with no result are skipped.
    if (node instanceof Rule) {
      for (Requirement requirement : ((Rule) node).getActions()) {
        Node2 source = requirement.getResult();
        if (source instanceof Assignment2) {
          return StepAccessors.forMockAction(requirement, operation);
        }

        ArrangeStep step = null;

        if (source != null) {
          step = this.findResolution(source, requirement, operation, visited);
        }

        if (step != null) {
          return step;
        }
      }
    } else if (node instanceof Declaration || node instanceof Reference) {
      for (int pos = 0; pos < node.operands.length; pos++) {
        Node2 representative = node.operands[pos];
        if (representative instanceof Assignment2) {
          return StepAccessors.forIndexedStep(pos, node, constraint, operation);
        }

        ArrangeStep result = this.findResolution(representative, constraint, operation, visited);
        if (result != null) {
          return result;
        }
      }
    } else if (node instanceof Alternation) {
      Alternation step = (Alternation) node;

      // The first branch is checked for a direct Assignment2 before the second, and both are
      // checked before either is searched deeper.
      if (step.first instanceof Assignment2) {
        return StepAccessors.forBeanField(step, constraint, operation);
      } else if (step.second instanceof Assignment2) {
        return StepAccessors.forBeanStep(step, constraint, operation);
      } else {
        ArrangeStep found = this.findResolution(step.first, constraint, operation, visited);

        if (found != null) {
          return found;
        } else {
          return this.findResolution(step.second, constraint, operation, visited);
        }
      }
    } else if (!(node instanceof Operation)) {
      assert !(node instanceof Assignment2)
          : String.format("Unexpected step type: %s", node.getClass().getName());
      assert (node instanceof Argument || node instanceof Literal || node instanceof Variable)
          : String.format("Unexpected step type: %s", node.getClass().getName());
    }

    return null;
  }
}
