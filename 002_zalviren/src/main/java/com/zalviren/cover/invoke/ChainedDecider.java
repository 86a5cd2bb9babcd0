package com.zalviren.cover.invoke;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.decision.core.ClassDecider;
import com.zalviren.tir.model.type.core.TirType;

import java.util.ArrayList;
import java.util.List;

/**
 * Run multiple checks one after the other.
 */
public class ChainedDecider implements ClassDecider {
  private final List<ClassDecider> checkers = new ArrayList<>();

  /**
   * @param checkers the checks to run, in order
   * @return a new instance running all the given checks
   */
  public static ChainedDecider of(Iterable<ClassDecider> checkers) {
    ChainedDecider chainedDecider = new ChainedDecider();
    for (ClassDecider checker : checkers) {
      chainedDecider.add(checker);
    }
    return chainedDecider;
  }

  /**
   * Add a new check at the end of the chain.
   */
  public ChainedDecider add(ClassDecider classChecker) {
    this.checkers.add(classChecker);
    // Returns this so calls can be chained.
    return this;
  }

  /**
   * Calls each check in sequence until the first YES or NO answer.
   */
  @Override
  public Decision decide(TirType type) {
    // Order matters: the first YES or NO wins and later checkers are not called. An empty chain
    // answers MAYBE.
    for (ClassDecider checker : checkers) {
      Decision result = checker.decide(type);
      if (result.isYesOrNo()) {
        return result;
      }
    }
    return Decision.MAYBE;
  }
}
