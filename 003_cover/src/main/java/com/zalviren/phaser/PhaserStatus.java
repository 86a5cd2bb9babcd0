package com.zalviren.phaser;

/**
 * How a phase of test generation for a method ended.
 */
public enum PhaserStatus {
  SUCCESS,
  ERROR
}
