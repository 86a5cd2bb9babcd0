package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.Tir;

import javax.annotation.Nullable;

/**
 * Adds to a generated test the assertions about what its run observed; each scenario's generator
 * names the adder its tests get.
 */
public interface AssertionAdder {

  /**
   * The test with its assertions added.
   *
   * @param tir the test as generated and run
   * @param memberProvider the members the assertions may read, if any
   * @param springProxy the Spring proxy of the session, where Spring is on the class path
   */
  Tir addAssertions(
      Tir tir, @Nullable MemberProvider memberProvider, @Nullable SpringProxy springProxy);
}
