package com.zalviren.cover.ris.shadow.rule;

import com.zalviren.cover.ris.pattern.MethodFilter;

/**
 * A {@code Rule} implementation which is a wrapper around all classes and
 * methods that we want to prevent instrumentation on. The class or method
 * needs to match the {@code MethodFilter}.
 */
public final class DenyRule implements Rule {

  /**
   * An array of patterns for classes and/or methods not to be instrumented.
   */
  private final MethodFilter[] patterns;
  
  /**
   * A message that explains the reason why a member is not instrumented.
   */
  private final String reason;
  
  /**
   * Constructs a rule with a reason and a list of patterns.
   * @param reason The reason given in the verdict.
   * @param patterns Array of class or method specifications.
   */
  public DenyRule(String reason, String ...patterns) {
    // Patterns are parsed once, here.
    this.patterns = MethodFilter.parse(patterns);
    this.reason = reason;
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
    // Only class and member names are matched; the descriptor is ignored. The first match yields
    // NO with this rule's reason.
    for (MethodFilter pattern : patterns)
    {
      if (pattern.matches(className, memberName))
        return new Verdict(Verdict.Answer.NO, reason);
    }
    return new Verdict(Verdict.Answer.MAYBE, null);
  }

  /**
   * Classifies classes as to whether their methods should be instrumented fully, some or none.
   * @param className Name of the class.
   * @return class coverage with reason.
   */
  @Override
  public final Classification classify(String className) {
    // Any matching all-methods pattern gives NONE at once. Matches that cover only some methods
    // give SOME, with no reason. No match gives UNKNOWN.
    boolean mixed = false;

    for(MethodFilter p : patterns) {
      if(p.matchesClass(className)) {
        if(p.isAllMethods()) {
          return new Classification(Classification.Coverage.NONE, reason);
        }
        mixed = true;
      }
    }

    return mixed? Classification.some() : Classification.unknown();
  }

}
