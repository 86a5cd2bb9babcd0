package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The result of calling a method with the given arguments (the receiver first, for an instance
 * method).
 */
public final class InvokeExpression implements Provenance {
  public final MethodSignature method;
  public final List<Provenance> arguments;

  public InvokeExpression(MethodSignature method, List<? extends Provenance> arguments) {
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
    InvokeExpression that = (InvokeExpression) o;
    return method.equals(that.method) && arguments.equals(that.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(method, arguments);
  }

  @Override
  public String toString() {
    return method.getSimpleClassName() + "." + method.methodName
        + arguments.stream().map(Object::toString).collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitInvokeExpression(method, arguments, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(arguments, depth);
  }
}
