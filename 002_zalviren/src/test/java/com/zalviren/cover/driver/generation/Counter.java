package com.zalviren.cover.driver.generation;

/** A class under analysis for the generation test. */
public class Counter {
  private int count;

  public Counter(int start) {
    this.count = start;
  }

  public int add(int amount) {
    count += amount;
    return count;
  }
}
