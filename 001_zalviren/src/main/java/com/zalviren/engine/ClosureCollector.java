package com.zalviren.engine;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.logging.LogSupport;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Collects the whole parameter dependency closure of a class, that is a map from class names to
 * {@link ClassInformation} objects that contains all classes referred the top level class
 * transitively, where the closure property holds (if the class is referred by some parameter of a
 * method referring to class A, and class A is referred with generics parameter B, then class B is
 * also included in the closure).
 *
 * <p>The closure is computed via a simple breadth-first search.
 */
public class ClosureCollector {
  private static final Logger log = LogSupport.getLogger(ClosureCollector.class);

  private final Function<String, ClassInformation> lookup;

  public ClosureCollector(Function<String, ClassInformation> lookup) {
    this.lookup = lookup;
  }

  /**
   * Collects the whole parameter dependency closure of a class, that is a map from class names to
   * {@link ClassInformation} objects that contains all classes referred the top level class
   * transitively, where the closure property holds (if the class is referred by some parameter of a
   * method referring to class A, and class A is referred with generics parameter B, then class B is
   * also included in the closure).
   *
   * @param className class name to find closure of.
   * @param info class information of className.
   * @return a Map of class name to ClassInformation for discovered classes.
   */
  public final Map<String, ClassInformation> collectClosure(
    String className,
    ClassInformation info) {

    // LinkedHashMap keeps discovery order with the root first. The map also serves as the visited
    // set.
    Map<String, ClassInformation> closure = new LinkedHashMap<>();
    closure.put(className, info);

    // Only parents are followed. The given info seeds the walk and is never looked up again; with
    // no parents the result holds just the root.
    Deque<String> classesToCheck = new ArrayDeque<>(info.parents);

    while (!classesToCheck.isEmpty()) {
      // pop takes from the head while addAll appends at the tail, so the deque behaves as a FIFO
      // queue and the walk is breadth-first.
      String current = classesToCheck.pop();
      // Collected names are skipped, so cycles and shared parents terminate. A name the lookup
      // maps to null is dropped, its parents are not followed, and it is looked up again if queued
      // twice.
      if (!closure.containsKey(current)) {
        ClassInformation value = lookup.apply(current);
        if (value != null) {
          closure.put(current, value);
          classesToCheck.addAll(value.parents);
        }
      }
    }

    return closure;
  }
}
