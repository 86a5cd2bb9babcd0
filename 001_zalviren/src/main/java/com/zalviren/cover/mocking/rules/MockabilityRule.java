/*
 * Declares the per-type mockability decision and builds the default rules into an AnyOfMatcher.
 * The caller's flags set up single rules: SQL date strictness, nested Spring classes, functional
 * interfaces and import strictness.
 */
package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.cover.commons.matching.AnyOfMatcher;
import com.zalviren.cover.remote_ai.client.imports.ImportRewriter;
import com.zalviren.cover.remote_ai.client.prompt.AstHelper;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collection;
import java.util.LinkedHashSet;

public interface MockabilityRule {

  /**
   * Default rules used for mocks.
   */
  static AnyOfMatcher createDefaultRules(
      Class<?> classUnderTest,
      boolean strictSql,
      boolean mockLocal,
      boolean strictImport,
      boolean usesFunctional,
      Collection<String> dontMock,
      Collection<String> forceMock) {
    AnyOfMatcher rules = new AnyOfMatcher();
    rules.add(new AccessibleClassFilter(classUnderTest));
    // Copying into a LinkedHashSet drops duplicate prefixes and keeps the order they were given
    // in.
    LinkedHashSet<String> excludedPrefixes = new LinkedHashSet<>(dontMock);
    LinkedHashSet<String> includedPrefixes = new LinkedHashSet<>(forceMock);
    rules.add(new PackagePrefixRule(excludedPrefixes, includedPrefixes));
    rules.add(new SqlTypeRule(strictSql));
    rules.add(new AstHelper());
    // When mockLocal is false, the Spring rule answers NO for any type whose internal name
    // contains a dollar sign.
    rules.add(new SpringFrameworkRule(!mockLocal));
    // Functional interfaces are only considered when requested.
    if (usesFunctional) {
      rules.add(new FunctionalInterfaceRule());
    }
    rules.add(new ImportRewriter());
    rules.add(new AccessorInterfaceRule());
    rules.add(new UnsafeTypeRule(strictImport, classUnderTest));
    return rules;
  }

  /**
   * The implementations shown return YES or NO for types they recognise and MAYBE otherwise.
   */
  Decision decide(TypeDescriptor2 type);
}
