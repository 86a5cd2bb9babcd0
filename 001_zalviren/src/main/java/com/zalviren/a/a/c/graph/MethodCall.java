package com.zalviren.a.a.c.graph;

import com.zalviren.analysis.symbolic.constraints.provenance.InvokeExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.ParamProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A call of a method with the values of its arguments (the receiver first, for an instance method). */
public final class MethodCall {
  public final MethodSignature signature;
  public final List<Provenance> arguments;

  public MethodCall(MethodSignature signature, List<? extends Provenance> arguments) {
    this.signature = Objects.requireNonNull(signature);
    this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
  }

  /** The method called with its own parameters, P0 to Pn, as arguments. */
  public MethodCall(MethodSignature signature, boolean isStatic) {
    this(signature, parameters(Type.getArgumentTypes(signature.descriptor).length + (isStatic ? 0 : 1)));
  }

  private static List<Provenance> parameters(int count) {
    List<Provenance> parameters = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      parameters.add(new ParamProvenance(i));
    }
    return parameters;
  }

  /** The value this call returns, as the symbolic run names it. */
  public Provenance asProvenance() {
    return new InvokeExpression(signature, arguments);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MethodCall that = (MethodCall) o;
    return signature.equals(that.signature) && arguments.equals(that.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(signature, arguments);
  }

  @Override
  public String toString() {
    return signature + String.valueOf(arguments);
  }
}
