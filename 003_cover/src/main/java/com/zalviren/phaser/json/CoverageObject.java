package com.zalviren.phaser.json;

/**
 * What the phaser engine hands its tasks for one method.
 */
public class CoverageObject {}
