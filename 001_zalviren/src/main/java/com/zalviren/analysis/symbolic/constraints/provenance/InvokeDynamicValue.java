package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The result of an invokedynamic call site with the given arguments.
 */
public final class InvokeDynamicValue implements Provenance {
  public final InvokeDynamicInsnNode site;
  public final List<Provenance> arguments;

  public InvokeDynamicValue(InvokeDynamicInsnNode site, List<? extends Provenance> arguments) {
    this.site = Objects.requireNonNull(site);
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
    InvokeDynamicValue that = (InvokeDynamicValue) o;
    return site == that.site && arguments.equals(that.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(site), arguments);
  }

  @Override
  public String toString() {
    return site.name + arguments.stream().map(Object::toString).collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitInvokeDynamicValue(site, arguments, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(arguments, depth);
  }
}
