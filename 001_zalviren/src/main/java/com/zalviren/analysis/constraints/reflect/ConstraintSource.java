package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.system.Budget;

import java.util.List;

import javax.annotation.Nullable;

/** Each constraint type is modeled as a ConstraintSource. */
public interface ConstraintSource {
  /** Generate a list of tree nodes. In addition to the node we also need to know
   * what types are concerned. The class names are useful to resolve the interpretation of e.g.
   * enumerator types.
   *
   * @param budget The budget specification to limit the number of object combinations
   * @param loader The class loader in charge of the bytecode to be analysed
   * @param instances The set of class names encountered for some expression in the code
   * @return A list of tree nodes representing the candidate values
   */
  List<Node2> generate(Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instances);

  /**
   * Returns a textual representation of the constraint summary. This represent a single tree of
   * constraints, for example an argument.
   *
   * @return Text lines describing the constraints
   */
  List<String> describe();
}
