package com.zalviren.cover.commons.matching;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mockability rule which may compose other rules.
 *
 * <p>If and only if it finds a rule which has an {@link Decision#isYesOrNo} decision: return that
 * decision, otherwise decline to make a decision and return {@link Decision#MAYBE}.
 */
public class AnyOfMatcher implements MockabilityRule {

  /** Returns an object whose {@code toString} formats the given arguments only when called. */
  public static Object lazyFormat(String format, Object... args) {
    // Formatting is deferred until toString is called, so a message that is never printed never
    // pays for String.format.
    return new Object() {
      @Override
      public final String toString() {
        return String.format(format, args);
      }
    };
  }

  private final List<MockabilityRule> children = new ArrayList<>();

  public static AnyOfMatcher of(MockabilityRule... rules) {
    Iterable<MockabilityRule> ruleList = Arrays.asList(rules);
    AnyOfMatcher ret = new AnyOfMatcher();
    for (MockabilityRule rule : ruleList) {
      ret.add(rule);
    }
    return ret;
  }

  public AnyOfMatcher add(MockabilityRule rule) {
    children.add(rule);
    return this;
  }

  @Override
  public Decision decide(TypeDescriptor2 type) {
    // Children are asked in the order they were added, and the first YES or NO wins, so add order
    // sets priority. With no children, or only MAYBE answers, the result is MAYBE.
    for (MockabilityRule child : children) {
      Decision decision = child.decide(type);
      if (decision.isYesOrNo()) {
        return decision;
      }
    }
    return Decision.MAYBE;
  }
}
