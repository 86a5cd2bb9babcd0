package com.example;

/** The class under test of the phaser generation test, loaded from the test class path. */
public class Calc {

  public static int abs(int value) {
    return value < 0 ? -value : value;
  }
}
