package com.zalviren.cover.refactoring.model;

/**
 * A refactoring that can be undertaken to resolve a problem.
 */
public abstract class Refactoring {
  /**
   * Human-readable text for the change, supplied by each subclass.
   */
  public abstract String describe();
}
