/*
 * Inserts a mock class term for each name at the start of a deep copy of the TIR and returns that
 * copy as the plan. Equality and hashing combine the base action's with the ordered name list, so
 * two actions differ when the same names come in a different order.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * An action that appends the steps loaded for a list of names, taking the names in reverse
 * order.
 */
public final class NameListAction extends Action {
  private final List<String> names;

  public NameListAction(
      ClassLoaderProvider clp,
      Tir tir,
      int testIndex,
      int parentIndex,
      int sequence,
      InitialAction parentActionIndex,
      int parentCost,
      List<String> names,
      int rank,
      int numMutations,
      Map<Integer, Integer> budgets) {
    super(
        clp,
        tir,
        testIndex,
        parentIndex,
        sequence,
        parentActionIndex,
        parentCost,
        rank,
        numMutations,
        budgets);
    // Copies the names, so later changes to the caller's list don't change what this action
    // records.
    this.names = new ArrayList<>(names);
  }

  /**
   * Create the new TIR based on the original.
   *
   * @return the plan holding the new TIR
   */
  @Override
  public final Plan createPlan(int index) {
    // Works on a deep copy instead of writing into tir; the index argument is not used.
    final Tir newTir = tir.deepCopy();
    // Visits the names from last to first, opening a builder at the start for each one. For names
    // [A, B], B is recorded first and then A.
    for (ListIterator<String> iter = names.listIterator(names.size());
        iter.hasPrevious(); ) {
      TestTirBuilder.createAtStart(context, newTir)
          .recordStep(new MockClassTerm(context.resolveType(iter.previous())));
    }

    return new Plan(newTir);
  }

  @Override
  protected final void appendDetails(StringBuilder builder) {
    super.appendDetails(builder);
    builder.append(": append ");
    builder.append(names);
  }

  /**
   * Checks identity, then the type, then the base class's fields, and finally the names in order.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof NameListAction)) {
      return false;
    }

    if (!super.equals(obj)) {
      return false;
    }

    NameListAction t = (NameListAction) obj;
    return Objects.equals(names, t.names);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(super.hashCode(), names);
  }
}
