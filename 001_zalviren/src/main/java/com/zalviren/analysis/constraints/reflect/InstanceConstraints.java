/*
 * Records the class names an argument was seen as, deduplicated in insertion order. generate emits
 * one AnyMatcher per name without touching the budget. loadClasses turns the names into Class
 * objects for other sources such as EnumConstraints.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.async.AnyMatcher;
import com.zalviren.cover.commons.reflect.ClassLoadingUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.Budget;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class InstanceConstraints implements ConstraintSource {

  private final Set<String> classNames = new LinkedHashSet<>();

  public final void addClassName(String className) {
    this.classNames.add(ClassNames.toDottedName(className));
  }

  @Override
  public final List<Node2> generate(
      Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    return classNames.stream().map(AnyMatcher::new).collect(Collectors.toList());
  }

  final List<Class<?>> loadClasses(ClassLoader from) {
    return classNames
        .stream()
        .map(
            name -> {
              try {
                return ClassLoadingUtils.loadClassByName(name, from);
              } catch (ClassNotFoundException e) {
                return null;
              }
            })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    return classNames
        .stream()
        .map(name -> "Arbitrary instance of " + name)
        .collect(Collectors.toList());
  }
}
