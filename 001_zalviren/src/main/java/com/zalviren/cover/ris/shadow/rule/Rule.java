package com.zalviren.cover.ris.shadow.rule;

import javax.annotation.Nullable;

/**
 * A policy for deciding which classes and members
 * get instrumented.
 */
public interface Rule {

  /**
   * A pair of verdict and reason for the verdict.
   */
  final class Verdict {

    /**
     * Enumeration of possible verdict values.
     */
    public enum Answer {

       /**
        * YES forces instrumentation, NO prevents it, and MAYBE leaves the decision to the next
        * rule in a CompositeRule.
        */
       YES, 
       NO,
       MAYBE;
      
    }
    
    /**
     * Creates a verdict with specified answer and an optional reason.
     * 
     * @param answer {@code Answer} of the verdict.
     * @param reason {@code String} explaining reason of the verdict,
     *        null if reason is not specified.
     */
    public Verdict(Answer answer, @Nullable String reason) {
      this.answer = answer;
      this.reason = reason;
    }
    
    /** Answer of the verdict. */
    public final Answer answer;

    /** Reason associated with an answer. */
    @Nullable
    public final String reason;
  }
    
  /** 
   * A pair of class coverage and reason for the coverage.
   */
  public static final class Classification {

    /** 
     * Classes which contain only some, all or no methods
     * that should be instrumented.
     */
    public enum Coverage {
      /**
       * UNKNOWN means no decision, and CompositeRule moves on to the next rule.
       */
      ALL,
      SOME,
      NONE,
      UNKNOWN;
    }
    
    /**
     * The constructor is package-private, so only rules in this package build classifications. The
     * fields stay mutable.
     */
    Classification(Coverage coverage, @Nullable String reason) {
      this.coverage = coverage;
      this.reason = reason;
    }

    /** Coverage of methods in the class. */
    public Coverage coverage;
    /** Reason associated with class coverage. */
    @Nullable
    public String reason;
    
    
    static Classification some() {
      return new Classification(Coverage.SOME, null);
    }
    
    static Classification unknown() {
      return new Classification(Coverage.UNKNOWN, null);
    }
  }

  /**
   * Checks if {@code String} formatted member attributes satisfy certain policy.
   * @param className Name of the class.
   * @param methodName Name of the member method or field.
   * @param descriptor Member method or field type descriptor.
   * @return verdict answer.
   */
  Verdict checkMember(String className, String methodName, String descriptor);
  
  /**
   * Classifies coverage for methods in a given class.
   * @param className Name of the class.
   * @return class coverage with reason.
   */
  default Classification classify(String className) {
    // The default is SOME, not UNKNOWN. A rule that doesn't override classify therefore ends
    // CompositeRule.classify at itself.
    return new Classification(Classification.Coverage.SOME, null);
  }
}
