package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Objects;

/**
 * An array (or other reference) made by the given instruction, e.g. NEWARRAY or MULTIANEWARRAY.
 */
public final class NewArrayValue implements Provenance {
  public final AbstractInsnNode instruction;

  public NewArrayValue(AbstractInsnNode instruction) {
    this.instruction = Objects.requireNonNull(instruction);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NewArrayValue that = (NewArrayValue) o;
    return instruction == that.instruction;
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(instruction));
  }

  @Override
  public String toString() {
    return "new@" + instruction.getOpcode();
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitInstruction(instruction, depth);
  }
}
