package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.Objects;

/**
 * The exception caught by the handler that starts at the given label.
 */
public final class HandlerProvenance implements Provenance {
  public final LabelNode handler;

  public HandlerProvenance(LabelNode handler) {
    this.handler = Objects.requireNonNull(handler);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HandlerProvenance that = (HandlerProvenance) o;
    return handler == that.handler;
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(handler));
  }

  @Override
  public String toString() {
    return "caught@" + handler.getLabel();
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitLabel(handler, depth);
  }
}
