/*
 * Defines a StepVisitor whose every callback is empty, and makes all of them final except
 * visitNode and visitCondition. A subclass can therefore react only to nodes and to rule
 * conditions. StepGraph builds its reachability collector and its printer this way, as anonymous
 * subclasses.
 */
package com.zalviren.cover.ris.extract.step;

import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Rule;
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

/**
 * A {@link StepVisitor} that does nothing; subclasses may override {@link #visitNode} and {@link
 * #visitCondition}.
 */
public abstract class NoOpStepVisitor implements StepVisitor {

  /**
   * Final with an empty body, like every per-kind callback here, so subclasses cannot react to a
   * single node kind and must work through visitNode.
   */
  @Override
  public final void visitCall(final Call call) {}

  @Override
  public final void visitLiteral(final Literal literal) {}

  @Override
  public final void visitArgument(final Argument argument) {}

  @Override
  public final void visitDeclaration(final Declaration declaration) {}

  @Override
  public final void visitVariable(final Variable variable) {}

  @Override
  public final void visitInvoke(final Invoke invoke) {}

  @Override
  public final void visitRule(final Rule rule) {}

  /**
   * Not final, so it can be overridden. StepGraph.visitRules calls it once per rule condition,
   * after that condition's result nodes have been visited, and StepGraph.toString overrides it to
   * print the condition.
   */
  @Override
  public void visitCondition(final Condition condition) {}

  @Override
  public final void visitReference(final Reference reference) {}

  @Override
  public final void visitAlternation(final Alternation alternation) {}

  @Override
  public final void visitAssignment(final Assignment2 assignment) {}

  /**
   * Also final. StepGraph.accept calls beginTest and endTest around each traversal, and subclasses
   * here cannot hook them.
   */
  @Override
  public final void beginTest() {}

  @Override
  public final void endTest() {}

  /**
   * The main overridable hook. StepGraph.retainReachable overrides it to collect reachable nodes,
   * and StepGraph.toString overrides it to print each node.
   */
  @Override
  public void visitNode(final Node2 node) {}
}
