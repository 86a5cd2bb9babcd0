package com.zalviren.matching;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Matches the members a test writer looks for against those of the classes under analysis. The
 * analysis session and the module caches hold one per module.
 */
public interface MemberMatcher {

  /**
   * The testability of a method as the run's driver filters it.
   *
   * @param method the method
   * @return its testability; empty when the matcher has no opinion
   */
  Optional<TestabilityMessage> matchTestability(Member method);

  /**
   * The source lines of a method, which the run's report records for it.
   *
   * @param method the method
   * @return its line numbers
   */
  List<Integer> getLineNumbers(Member method);

  /**
   * The testability of a method as the analyzer service looks it up.
   *
   * @param method the method
   * @return its testability; empty when the matcher has no opinion
   */
  Optional<TestabilityMessage> getTestability(Member method);

  /**
   * The methods of a class as the analyzer service looks them up.
   *
   * @param className the class's name
   * @return its methods
   */
  Set<Member> findMembers(String className);
}
