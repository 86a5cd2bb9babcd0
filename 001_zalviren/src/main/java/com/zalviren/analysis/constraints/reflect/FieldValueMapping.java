/*
 * Translates constraints on array element values into constraints on integer indexes. Each entry
 * pairs a static array field with a constraint set. generate resolves that set and keeps only
 * ObjectNode values. It reads the field's current array through reflection and emits each matching
 * element's index as an ObjectNode. For example, if the field holds {"a","b","c"} and the
 * constraint yields "c", the output is ObjectNode(2). Values not found in the array produce
 * nothing.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.tree.visitor.ObjectNode;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.system.Budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class FieldValueMapping implements ConstraintSource {

  /**
   * Insertion order sets both output order and describe order.
   */
  private Map<FieldReference, ConstraintSet> constraintsByField = new LinkedHashMap<>();

  public final ConstraintSet constraintFor(FieldReference field) {
    return constraintsByField.computeIfAbsent(field, f -> new ConstraintSet());
  }

  @Override
  public final List<Node2> generate(Budget budget,
      ClassLoader classLoader, @Nullable InstanceConstraints parentConstraints) {
    List<Node2> nodes = new ArrayList<>();
    constraintsByField.forEach((field, constraints) -> {
      // Placeholders and other non-ObjectNode candidates have no concrete value to look up, so
      // they are dropped.
      List<Object> values = ConstraintSet.resolveValues(constraints, budget, classLoader)
          .stream()
          .filter(n -> n instanceof ObjectNode)
          .map(n -> ((ObjectNode) n).getValue())
          .collect(Collectors.toList());
      // maps each value held in the field's array back to its index
      Map<Object, Integer> indexMap = indexMap(classLoader, field);
      // Values absent from the array map to null and are filtered out.
      values.stream()
          .map(indexMap::get)
          .filter(Objects::nonNull)
          .forEach(x -> nodes.add(new ObjectNode(x)));
    });
    return nodes;
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static Map<Object, Integer> indexMap(ClassLoader classLoader, FieldReference field) {
    try {
      LinkedHashMap<Object, Integer> indexMap = new LinkedHashMap<>();
      Object staticValue = ReflectionUtils2.getStaticValue(field.resolveField(classLoader));
      // An int[] cannot be cast to Object[], so it is handled separately, with its elements boxed
      // as Integer keys.
      if (staticValue.getClass().getComponentType().equals(Integer.TYPE)) {
        int[] intArray = (int[]) staticValue;
        for (int i = 0; i < intArray.length; i++) {
          // For a repeated element, the later put overwrites the earlier one, so the last index
          // wins: {5,7,5} maps 5 to 2.
          indexMap.put(intArray[i], i);
        }
      } else {
        assert !staticValue.getClass().isPrimitive() : "unsupported for now";
        Object[] value = (Object[]) staticValue;
        for (int i = 0; i < value.length; i++) {
          // Lookup uses each element's equals and hashCode, so equal but distinct objects still
          // find their index.
          indexMap.put(value[i], i);
        }
      }
      return indexMap;
    } catch (Exception e) {
      // getStaticValue passes IllegalAccessException on undeclared; an inaccessible field yields
      // an empty map, so nothing is generated for it.
      if (e instanceof IllegalAccessException) {
        return Collections.emptyMap();
      }
      // Any other exception propagates to the caller.
      throw e;
    }
  }

  @Override
  public final List<String> describe() {
    List<String> result;
    (result = new ArrayList<>()).add("Integer mapped:");
    constraintsByField.forEach(
        (field, constraint) ->
        {
          result.add("  by field " + field);
          constraint.describe()
              .stream()
              .map(s -> "    to " + s)
              .forEach(result::add);
        }
    );
    return result;
  }
}
