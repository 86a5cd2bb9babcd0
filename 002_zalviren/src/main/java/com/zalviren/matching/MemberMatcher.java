package com.zalviren.matching;

/**
 * Matches the members a test writer looks for against those of the classes under analysis. The
 * analysis session and the module caches hold one per module.
 */
public interface MemberMatcher {
}
