/*
 * Adds assertions to a test by delegating to AssertionGenerator with inputs fixed when the adder
 * is made. The create factory gathers the index reader, the soft per-method timeout in
 * milliseconds and a FactoryMethodProvider for the given package and the session's user class
 * loader, and every later addAssertions call reuses these three.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import javax.annotation.Nullable;

/** Adds assertions to a test by means of the {@link AssertionGenerator}. */
public final class DefaultAssertionAdder implements AssertionAdder {
  private final ClassInfoIndex classInfoIndex;
  private final long softTimeoutMillis;
  private final FactoryMethodProvider classLoaderFunction;

  private DefaultAssertionAdder(
      ClassInfoIndex classInfoIndex,
      long softTimeoutMillis,
      FactoryMethodProvider classLoaderFunction) {
    this.classInfoIndex = classInfoIndex;
    this.softTimeoutMillis = softTimeoutMillis;
    this.classLoaderFunction = classLoaderFunction;
  }

  /**
   * The soft timeout is converted to milliseconds once, here, and stored for all later calls.
   */
  public static DefaultAssertionAdder create(FuzzSession session, String packageName) {
    final FactoryMethodProvider classLoaderFunction =
        new FactoryMethodProvider(packageName, session.getUserClassLoader(), session.getIndexReader());
    return new DefaultAssertionAdder(
        session.getIndexReader(),
        session.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
        classLoaderFunction);
  }

  @Override
  public final Tir addAssertions(
      Tir tir, @Nullable MemberProvider assertionProvider, @Nullable SpringProxy springProxy) {
    // Only the assertion provider is passed on; the Spring proxy argument does not reach the
    // generator.
    return AssertionGenerator.generateFor(
        tir, classInfoIndex, assertionProvider, classLoaderFunction, softTimeoutMillis);
  }
}
