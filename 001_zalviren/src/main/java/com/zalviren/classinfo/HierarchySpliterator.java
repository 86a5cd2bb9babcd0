/*
 * Turns a class name into a lazy, sequential stream of that class and every supertype reachable
 * from it, in breadth-first order, each paired with what the lookup function returns for it. A
 * queue holds internal names still to visit, and a visited set drops repeats, so an interface
 * reached along two paths is emitted once. A type the lookup cannot resolve is still emitted, with
 * an empty Optional, but adds no parents to the queue.
 */
package com.zalviren.classinfo;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Walks a class and its supertypes breadth-first, visiting each type once. */
public final class HierarchySpliterator
    extends Spliterators.AbstractSpliterator<Pair<String, Optional<? extends InnerClassNode2>>> {

  private final Function<String, Optional<InnerClassNode2>> classLookup;
  private final Queue<String> pending;
  private final Set<String> visited;

  private HierarchySpliterator(
            String className,
      Function<String, Optional<InnerClassNode2>> classLookup) {
    // Long.MAX_VALUE tells the stream the size is unknown.
    super(
        Long.MAX_VALUE,
        Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.IMMUTABLE | Spliterator.NONNULL);
    // The queue is seeded in internal form because superName and interfaces come in that form, so
    // the visited set compares names in a single form.
    pending = new ArrayDeque<>(Collections.singleton(ClassNames.toInternalName(className)));
    this.classLookup = classLookup;
    visited = new LinkedHashSet<>();
  }

  @Override
  public boolean tryAdvance(Consumer<? super Pair<String, Optional<? extends InnerClassNode2>>> action) {
    // Names already visited are skipped inside the loop, so each call emits at most one element
    // and returns false only when the queue runs out.
    while (!pending.isEmpty()) {
      final String internalName = pending.poll();
      if (visited.add(internalName)) {
        final String dottedName = ClassNames.toDottedName(internalName);
        // The lookup is given the dotted form of the name, not the internal one.
        final Optional<InnerClassNode2> classInfo = classLookup.apply(dottedName);
        action.accept(Pair.of(dottedName, classInfo));
        classInfo.ifPresent(
            node -> {
              // The superclass is queued ahead of the interfaces, and a null superName or
              // interfaces list adds nothing.
              Stream<String> parents =
                  node.superName != null && node.interfaces != null
                      ? Stream.concat(Stream.of(node.superName), node.interfaces.stream())
                      : node.superName != null
                          ? Stream.of(node.superName)
                          : node.interfaces != null ? node.interfaces.stream() : Stream.empty();
              parents.forEach(pending::add);
            });
        return true;
      }
    }
    return false;
  }

  public static Stream<Pair<String, Optional<? extends InnerClassNode2>>> hierarchyStream(
            String className,
      Function<String, Optional<InnerClassNode2>> classLookup) {
    return StreamSupport.stream(new HierarchySpliterator(className, classLookup), false);
  }
}
