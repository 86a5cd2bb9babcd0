/*
 * A composite constraint on one value. It holds an ordered list of constraint sources with at most
 * one per requested class, found or created reflectively by getConstraint. The helper methods each
 * route a kind of constraint to the matching source type. generate asks every non-instance source
 * for candidates, passing down the local InstanceConstraints or else the parent's. If nothing
 * comes back, it falls back to those instance constraints or to a single any-non-null placeholder.
 * streamCombinations is the shared budget-limited cartesian product used by the argument,
 * collection and set levels.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tree.visitor.AnyValueNode;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class ConstraintSet implements ConstraintSource {

  /**
   * List order sets both generation and description order, and equals is sensitive to it.
   */
  private final List<ConstraintSource> constraints = new ArrayList<>();

  private <A extends ConstraintSource> A createConstraint(Class<A> constraintType) {
    try {
      // getConstructor only finds a public no-argument constructor; any source type without one
      // fails with IllegalStateException.
      A constraint = constraintType.getConstructor().newInstance();
      constraints.add(constraint);
      return constraint;
    } catch (NoSuchMethodException | InvocationTargetException | InstantiationException
            | IllegalAccessException e) {
      throw new IllegalStateException("constraints should have non-throwing default constructor",
          e);
    }
  }

  private <A extends ConstraintSource> Optional<A> findConstraint(Class<A> constraintType) {
    // isInstance also matches subclasses, and the first match in list order wins.
    return constraints
        .stream()
        .filter(constraintType::isInstance)
        .map(constraintType::cast)
        .findFirst();
  }

  public final <A extends ConstraintSource> A getConstraint(Class<A> constraintType) {
    // Creating on a miss keeps a single source per type, so later calls add to the same instance.
    return findConstraint(constraintType)
        .orElseGet(() -> createConstraint(constraintType));
  }

  static Stream<List<Node2>> streamCombinations(List<List<Node2>> inputLists, Budget budget) {
    // The product of list sizes, e.g. sizes 3, 4 and 5 give 60. An empty outer list gives 1, and
    // any empty inner list gives 0.
    long numberOfCombinations = inputLists.stream()
        .mapToLong(List::size)
        .reduce(1L, (a, b) -> a * b);
    // Capping before the int cast stops a large product from wrapping to a negative number.
    if (numberOfCombinations > Integer.MAX_VALUE) {
      numberOfCombinations = Integer.MAX_VALUE;
    }
    // The count returned by drainUpTo bounds how many combinations are streamed.
    long allowed = budget.drainUpTo((int) numberOfCombinations);
    // The limit below truncates to the length of the budget.
    return Streams.cartesianProduct(inputLists).limit(allowed);
  }

  public final ConstraintSet elementConstraint(int index) {
    // Goes to ArrayConstraints; summaryAt is not shown, so its lookup rules are not stated here.
    return getConstraint(ArrayConstraints.class).summaryAt(index);
  }

  public final ConstraintSet fieldConstraint(FieldReference signature) {
    return getConstraint(FieldConstraints.class).summaryFor(signature);
  }

  public final CollectionConstraints collectionConstraint() {
    return getConstraint(CollectionConstraints.class);
  }

  public final ConstraintSet arrayFieldConstraint(FieldReference signature) {
    // Array-field constraints go to FieldValueMapping, which turns element values into their array
    // indexes.
    return getConstraint(FieldValueMapping.class).constraintFor(signature);
  }

  public final ConstraintSet listConstraint() {
    // Routed to the single EnumConstraints source and its summary set.
    return getConstraint(EnumConstraints.class).getSummary();
  }

  public final void addFieldConstraint(FieldReference fieldRef) {
    getConstraint(ConstantConstraints.class).addConstantField(fieldRef);
  }

  public final void stringConstraint(String className) {
    getConstraint(InstanceConstraints.class).addClassName(className);
  }

  public final void nullConstraint() {
    // null is stored as an ordinary constant, so it is generated as an ObjectNode holding null.
    getConstraint(ConstantConstraints.class).addConstant(null);
  }

  public final void voidConstraint() {
    // Only creates the NotNullConstraints source if absent; its presence is itself the constraint.
    getConstraint(NotNullConstraints.class);
  }

  public final void addObjectConstraint(Object arg) {
    getConstraint(ConstantConstraints.class).addConstant(arg);
  }

  @Override
  public final List<String> describe() {
    return constraints.stream()
        .flatMap(c -> c.describe().stream())
        .collect(Collectors.toList());
  }

  @Override
  public final String toString() {
    // Each describe line is indented by two spaces and lines are joined with newlines.
    return describe().stream().map(l -> "  " + l).collect(Collectors.joining("\n"));
  }

  @Override
  public final List<Node2> generate(Budget budget,
      ClassLoader classLoader, @Nullable InstanceConstraints parentConstraints) {
    // Instance constraints defined here take precedence over those inherited from the parent.
    InstanceConstraints instanceConstraints = findConstraint(InstanceConstraints.class)
        .orElse(parentConstraints);
    // Instance constraints are not generated directly; other sources receive them as context.
    List<Node2> nodes = constraints
        .stream()
        .filter(x -> !(x instanceof InstanceConstraints))
        .flatMap(c -> c.generate(budget, classLoader, instanceConstraints).stream())
        .collect(Collectors.toList());
    // One budget unit is charged for each candidate node produced.
    budget.consume(nodes.size());
    if (nodes.isEmpty()) {
      if (instanceConstraints != null) {
        // The fallback passes no parent, so instance generation does not inherit further.
        return instanceConstraints.generate(budget, classLoader, null);
      } else {
        return Collections.singletonList(AnyValueNode.anyNonNull());
      }
    }
    return nodes;
  }

  public static List<Node2> resolveValues(@Nullable ConstraintSet constraint,
      Budget budget, ClassLoader classLoader) {
    // A missing set means unconstrained, which gives a single any-non-null placeholder.
    return constraint == null ?
        Collections.singletonList(AnyValueNode.anyNonNull()) :
        constraint.generate(budget, classLoader, null);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConstraintSet that = (ConstraintSet) o;
    return Objects.equals(constraints, that.constraints);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(constraints);
  }
}
