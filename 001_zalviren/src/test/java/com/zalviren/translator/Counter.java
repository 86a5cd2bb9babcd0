package com.zalviren.translator;

import java.util.ArrayList;
import java.util.List;

/** A class under test for the translator's tests. */
public class Counter {
  private final List<Integer> history = new ArrayList<>();
  private int count;

  public Counter(int start) {
    this.count = start;
  }

  public int add(int amount) {
    count += amount;
    history.add(amount);
    return count;
  }

  public int take(int amount) {
    if (amount > count) {
      throw new IllegalArgumentException("only " + count + " left");
    }
    count -= amount;
    return count;
  }

  public int times(double factor) {
    count = (int) (count * factor);
    return count;
  }

  public List<Integer> history() {
    return history;
  }
}
