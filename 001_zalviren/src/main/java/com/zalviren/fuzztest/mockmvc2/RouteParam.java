/*
 * Value object for one typed route path variable: its name, its argument type and an optional
 * regex pattern, with equality and hashing over all three fields.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

import javax.annotation.Nullable;

final class RouteParam {
  public final String name;
  public final TypeDescriptor2 argument;
  @Nullable
  public final String pattern;

  /**
   * name and argument must be non-null; pattern is null when neither the route nor an annotation
   * gives one.
   */
  public RouteParam(String name, TypeDescriptor2 argument, @Nullable String pattern) {
    this.name = Objects.requireNonNull(name);
    this.argument = Objects.requireNonNull(argument);
    this.pattern = pattern;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RouteParam routeParam = (RouteParam) o;
    return name.equals(routeParam.name)
        && argument.equals(routeParam.argument)
        && Objects.equals(pattern, routeParam.pattern);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(name, argument, pattern);
  }
}
