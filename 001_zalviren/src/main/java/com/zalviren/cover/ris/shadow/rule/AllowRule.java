package com.zalviren.cover.ris.shadow.rule;

import com.zalviren.cover.ris.pattern.MethodFilter;

/**
 * A {@code Rule} implementation which is a wrapper around all classes and
 * methods that we want to force instrumentation on. A class or method
 * needs to match the {@code MethodFilter}.
 */
public final class AllowRule implements Rule {

  /**
   * An array of class and method specifications.
   */
  private final MethodFilter[] patterns;

  /**
   * Constructs a rule with a list of patterns.
   * @param patterns Array of class or method specifications.
   */
  public AllowRule(String ...patterns) {
    // Patterns are parsed once, here.
    this.patterns = MethodFilter.parse(patterns);
  }

  /**
   * Checks if {@code String} formatted member attributes satisfy certain policy.
   * @param className Name of the class.
   * @param memberName Name of the member method or field.
   * @param descriptor Member method or field type descriptor.
   * @return verdict answer.
   */
  @Override
  public final Rule.Verdict checkMember(
      String className, String memberName, String descriptor) {
    // The first matching pattern yields YES with no reason. The descriptor is ignored.
    for (MethodFilter pattern : patterns)
    {
      if (pattern.matches(className, memberName))
        return new Verdict(Verdict.Answer.YES, null);
    }
    return new Rule.Verdict(Rule.Verdict.Answer.MAYBE, null);
  }

  /**
   * Classifies classes as to whether their methods should be instrumented fully, some or none.
   * @param className Name of the class.
   * @return class coverage with reason.
   */
  @Override
  public final Rule.Classification classify(String className) {
    // A matching all-methods pattern gives ALL at once. Other class matches give SOME. No match
    // gives UNKNOWN.
    boolean mixed = false;

    for(MethodFilter p : patterns) {
      if(p.matchesClass(className)) {
        if(p.isAllMethods()) {
          return new Classification(Rule.Classification.Coverage.ALL, null);
        }
        mixed = true;
      }
    }
    return mixed? Rule.Classification.some() : Rule.Classification.unknown();
  }
}
