package com.zalviren.tir.model.step;

/** A step with a position: the order in which the steps of the tests were made. */
public interface NumberedStep {
  Position getPosition();

  /** The place of a step among all steps made; a step made later has a greater index. */
  final class Position {
    private final int index;

    public Position(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Position && ((Position) other).index == index;
    }

    @Override
    public int hashCode() {
      return Integer.hashCode(index);
    }
  }
}
