package com.zalviren.phaser.json;

/**
 * A test made for one method: its TIR test case as JSON text.
 */
public class TestObject extends CoverageObject {

  /** The JSON text of the TIR test case ({@code {"tir": ..., "qualityRating": ...}}). */
  public final String testCase;

  public TestObject(final String testCase) {
    this.testCase = testCase;
  }
}
