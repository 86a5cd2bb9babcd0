/*
 * Gathers, from a flat list of TIR steps, the values passed into one collection and records which
 * steps that collection accounts for. Each factory starts a fresh collector and fills valueMap
 * with key step to value steps. It also fills consumed with the collection's own step plus every
 * mutation call it matched. Calls are matched by receiver equality, method name and, for add and
 * put, the exact JVM descriptor, so other overloads are ignored.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ListValueCollector {
  /**
   * Keyed by the key step; fromListAdds and fromMapListPuts put several values under the same key.
   */
  MultiMap<Step, Step> valueMap = new MultiMap<>();
  /**
   * Filled only by fromListAdds, with the single immediate built from its string.
   */
  List<Step> items = new ArrayList<>();
  /**
   * Insertion-ordered and duplicate-free, so adding a step twice has no effect.
   */
  Set<Step> consumed = new LinkedHashSet<>();

  /**
   * Every add(Object) on the list is keyed under one immediate. Example: list.add(x) then
   * list.add(y) gives valueMap {imm: [x, y]} and consumed {list, add x, add y}. add(int, Object)
   * has a different descriptor and is not matched.
   */
  static ListValueCollector fromListAdds(String value, Step list, TestTirBuilder w, List<Step> steps) {
    ListValueCollector result = new ListValueCollector();
    ImmediateExpression immediate = w.immediate(value);
    result.items.add(immediate); // the same immediate is also the key of every added value
    result.consumed.add(list);
    for (Step step: steps) {
      if (step instanceof InstanceMethodExpression) {
        InstanceMethodExpression inst = (InstanceMethodExpression) step;
        if (inst.getInstance().equals(list)
                && inst.getMethod().getName().equals("add")
                && inst.getMethod().getAsmDescriptor().equals("(Ljava/lang/Object;)Z")) {
          result.valueMap.put(immediate, inst.getArguments().get(0)); // add(param)
          result.consumed.add(step);
        }
      }
    }
    return result;
  }

  /**
   * Each put(Object, Object) on the map stores its own key and value; puts with another descriptor
   * are neither recorded nor consumed.
   */
  static ListValueCollector fromMapPuts(Step map, List<Step> steps) {
    ListValueCollector result = new ListValueCollector();
    result.consumed.add(map);
    for (Step step: steps) {
      if (step instanceof InstanceMethodExpression) {
        InstanceMethodExpression inst = (InstanceMethodExpression) step;
        if (inst.getInstance().equals(map)
                && inst.getMethod().getName().equals("put")
                && inst.getMethod().getAsmDescriptor().equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
          result.valueMap.put(inst.getArguments().get(0), inst.getArguments().get(1)); // put(param1, param2)
          result.consumed.add(step);
        }
      }
    }
    return result;
  }

  /**
   * Works in three passes over the same steps: find constructed lists, attach their add and addAll
   * calls, then take the lists that are put into the map.
   */
  static ListValueCollector fromMapListPuts(Step map, List<Step> steps) {
    ListValueCollector result = new ListValueCollector();
    result.consumed.add(map);
    // Maps each list created in steps to the add calls made on it
    Map<Step, List<Step>> listFrontier = new LinkedHashMap<>();

    for (Step step: steps) {
      if (step instanceof ConstructorExpression) {
        ConstructorExpression inst = (ConstructorExpression) step; // constructor
        Class<?> listImplemClazz = inst.getMethod().getDefiningType().getRawClass();
        // Any constructor whose defining class implements List counts, whether or not its list is
        // later put into the map.
        if (List.class.isAssignableFrom(listImplemClazz)) {
          listFrontier.put(step, new ArrayList<>());
        }
      }
    }
    // collect the add and addAll calls made on those lists
    for (Step step: steps) {
      if (step instanceof InstanceMethodExpression) {
        InstanceMethodExpression inst = (InstanceMethodExpression) step;
        // Any add or addAll overload is collected, in step order.
        if (listFrontier.containsKey(inst.getInstance())
                && (inst.getMethod().getName().equals("add")
                || inst.getMethod().getName().equals("addAll"))) {
          listFrontier.get(inst.getInstance()).add(inst);
        }
      }
    }
    // Now take out the lists that are put into the map
    for (Step step: steps) {
      if (step instanceof InstanceMethodExpression) {
        InstanceMethodExpression inst = (InstanceMethodExpression) step;
        // Only a put with a String key and a List value is matched, and that value must be a list
        // constructed in these steps. Example: L = new ArrayList(); L.add(a); L.add(0, b);
        // map.put(k, L) gives k mapped to [a, b].
        if (inst.getInstance().equals(map)
                && inst.getMethod().getName().equals("put")
                && inst.getMethod().getAsmDescriptor().equals("(Ljava/lang/String;Ljava/util/List;)Ljava/util/List;")
                && inst.getArguments().size() == 2
                && listFrontier.containsKey(inst.getArguments().get(1)) ) {
          Step listImpl = inst.getArguments().get(1);
          for (Step addList: listFrontier.get(listImpl)) {
            // the value an add or addAll call adds is its last argument
            List<Step> added = ((ActStep) addList).getArguments();
            result.valueMap.put(inst.getArguments().get(0), added.get(added.size() - 1)); // put(param1, param2)
          }
          // Lists that are never put into the map, and their calls, stay out of consumed.
          result.consumed.add(step);
          result.consumed.add(listImpl);
          result.consumed.addAll(listFrontier.get(listImpl));
        }
      }
    }
    return result;
  }
}
