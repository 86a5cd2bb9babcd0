package com.zalviren.cover.combination;

/**
 * One combination step that a generation run starts for a batch of written tests.
 */
public interface Task2 {

  void run();
}
