package com.zalviren.cover.ris.extract.step;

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
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.cover.ris.stubbing.actions.Rule;

/**
 * This visitor interface is used by the nodes' accept method.
 */
public interface StepVisitor {

  void visitCall(Call call);

  /**
   * Bracket methods with no argument; any per-traversal state can be set up and finished here.
   */
  void beginTest();
  void visitAssignment(Assignment2 step);
  void visitReference(Reference reference);
  void visitDeclaration(Declaration step);
  void visitVariable(Variable step);
  void visitArgument(Argument step);
  void visitLiteral(Literal literal);
  void visitInvoke(Invoke step);

  /**
   * visitNode is for visiting any step node regardless of its
   * specific type.
   */
  void visitNode(Node2 step);

  void visitAlternation(Alternation node);
  /**
   * Rule.accept calls visitNode and then this method, so an implementation receives each mock
   * through both methods.
   */
  void visitRule(Rule step);
  void visitCondition(Condition condition);

  void endTest();
}
