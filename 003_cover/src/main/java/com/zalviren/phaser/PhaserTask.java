package com.zalviren.phaser;

import com.zalviren.phaser.json.CoverageObject;

/**
 * A task of the phaser engine: it is handed the object the engine made for the method in hand.
 *
 * @param <T> the kind of object the task works on
 */
public abstract class PhaserTask<T extends CoverageObject> {

  /**
   * Makes a test from the object the engine made for the current method.
   */
  public abstract void generateTest(CoverageObject methodCoverage);
}
