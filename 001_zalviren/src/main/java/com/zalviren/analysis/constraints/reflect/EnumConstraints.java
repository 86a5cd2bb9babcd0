/*
 * Produces enum constant candidates as the cross product of enum classes and ordinals. Classes
 * come from the instance constraints passed to generate, keeping only those that load and are
 * enums. Ordinals are the Integer values among the summary's resolved ObjectNodes.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.ObjectNode;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tree.visitor.IndexedNameNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class EnumConstraints implements ConstraintSource {

  /**
   * Constraints on the ordinal; callers add to it through getSummary.
   */
  private ConstraintSet summary = new ConstraintSet();

  public final ConstraintSet getSummary() {
    return summary;
  }

  @Override
  public final List<Node2> generate(
      Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    List<Class<?>> classes =
        instanceConstraints == null
            ? Collections.emptyList()
            : instanceConstraints
                .loadClasses(loader)
                .stream()
                .filter(Class::isEnum)
                .collect(Collectors.toList());
    List<Integer> ordinals =
        ConstraintSet.resolveValues(summary, budget, loader)
            .stream()
            .filter(ObjectNode.class::isInstance)
            .map(n -> ((ObjectNode) n).getValue())
            .filter(Integer.class::isInstance)
            .map(Integer.class::cast)
            .collect(Collectors.toList());

    List<Node2> result = new ArrayList<>();
    // Class-major order: two enum classes and ordinals [0, 3] yield four nodes, both ordinals for
    // the first class and then both for the second.
    for (Class<?> clazz : classes) {
      for (int ordinal : ordinals) {
        result.add(new IndexedNameNode(clazz.getName(), ordinal));
      }
    }
    return result;
  }

  @Override
  public final List<String> describe() {
    List<String> lines = new ArrayList<>();
    lines.add("Enum with ordinal:");
    summary
        .describe()
        .stream()
        .map(line -> "  " + line)
        .forEach(lines::add);
    return lines;
  }
}
