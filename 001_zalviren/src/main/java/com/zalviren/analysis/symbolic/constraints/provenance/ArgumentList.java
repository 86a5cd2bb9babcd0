package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A function value made from a method handle, e.g. a lambda or a method reference: the method it
 * calls and the values it captured, which that method receives first.
 */
public final class ArgumentList implements Provenance {

  public final MethodSignature method;

  public final List<Provenance> arguments;

  public ArgumentList(MethodSignature method, List<? extends Provenance> arguments) {
    this.method = Objects.requireNonNull(method);
    this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ArgumentList that = (ArgumentList) o;
    return method.equals(that.method) && arguments.equals(that.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(method, arguments);
  }

  @Override
  public String toString() {
    // E.g. "Owner::isValid[a]" for a method reference that captured a.
    return method.getSimpleClassName() + "::" + method.methodName
        + arguments.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitArgumentList(method, arguments, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(arguments, depth);
  }
}
