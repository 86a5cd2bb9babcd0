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

  void visit(Call call);

  /**
   * Bracket methods with no argument; any per-traversal state can be set up and finished here.
   */
  void beginVisit();
  void visit(Assignment2 step);
  void visit(Reference reference);
  void visit(Declaration step);
  void visit(Variable step);
  void visit(Argument step);
  void visit(Literal literal);
  void visit(Invoke step);

  /**
   * This visit() method is for visiting any step node regardless of its
   * specific type.
   */
  void visit(Node2 step);

  void visit(Alternation node);
  /**
   * Rule.accept calls visit(Node2) and then this method, so an implementation receives each mock
   * through both methods.
   */
  void visit(Rule step);
  void visit(Condition condition);

  void endVisit();
}
