package com.zalviren.cover.ris.shadow.rule;

import com.zalviren.cover.ris.runtime.text.ObjectList;

/**
 * A composite {@code Rule} implementation
 * which delegates to a pool of child rules.
 */
public final class CompositeRule implements Rule {
  
  /**
   * Insertion order is priority order, and the first decisive child wins.
   */
  private final ObjectList<Rule> rules = new ObjectList<>();

  /**
   * Adds a {@code Rule} to the current pool of child rules.
   * @param rule A {@code Rule} to be added to the pool.
   */
  public final void addRule(Rule rule) {
    rules.add(rule);
  }

  /**
   * Checks if {@code String} formatted member attributes satisfy certain policy.
   * @param className Name of the class.
   * @param memberName Name of the member method or field.
   * @param descriptor Member method or field type descriptor.
   * @return verdict answer.
   */
  @Override
  public final Verdict checkMember(String className, String memberName, String descriptor) {
    // The first non-MAYBE verdict is returned, and later rules are not consulted.
    for(Rule r : rules) {
      Verdict result = r.checkMember(className, memberName, descriptor);
      if(result.answer != Verdict.Answer.MAYBE) {
        return result;
      }
    }
    // An empty pool, or one where every rule says MAYBE, yields MAYBE with no reason.
    return new Verdict(Verdict.Answer.MAYBE, null);
  }

  /**
   * Classifies classes as to whether their methods should be instrumented fully, some or none.
   * @param className Name of the class.
   * @return class coverage with reason.
   */
  @Override
  public final Classification classify(String className) {
    // The first non-UNKNOWN coverage is returned.
    for(Rule r : rules) {
      Classification result = r.classify(className);
      if(result.coverage != Classification.Coverage.UNKNOWN) {
        return result;
      }
    }
    return new Classification(Classification.Coverage.UNKNOWN, null);
  }
}
