package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Optional;
import java.util.Set;

/**
 * Backs ResultAdapters. An empty Optional becomes a default TestabilityResult there.
 */
public interface TestabilityLookup {
  /**
   * Retrieve a testability message for a given method.
   *
   * @param method The method to lookup testability information for.
   * @return The testability message for the method if present.
   */
  Optional<TestabilityMessage> findTestabilityMessage(Member method);

  /**
   * Retrieve the methods of a given class.
   *
   * @param className Class to lookup the methods for.
   * @return The methods for the class.
   */
  Set<Member> findMethods(String className);
}
