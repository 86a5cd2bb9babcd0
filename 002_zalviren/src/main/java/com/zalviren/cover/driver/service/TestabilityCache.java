package com.zalviren.cover.driver.service;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.matching.MemberMatcher;

import java.util.Optional;
import java.util.Set;

/**
 * The testability look-up the analyzer service asks back through, answered by the run's member
 * matcher.
 */
public class TestabilityCache implements TestabilityLookup {

  private MemberMatcher memberMatcher;

  public TestabilityCache(MemberMatcher memberMatcher) {
    this.memberMatcher = memberMatcher;
  }

  @Override
  public Optional<TestabilityMessage> findTestabilityMessage(Member member) {
    // Uses the matcher passed to the constructor.
    return memberMatcher.getTestability(member);
  }

  @Override
  public Set<Member> findMethods(String name) {
    return memberMatcher.findMembers(name);
  }
}
