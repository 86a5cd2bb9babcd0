/*
 * Adds assertions to a generated test for a fuzz session. create takes the user class loader,
 * index reader and soft per-method timeout from the session, and addAssertions passes a test to
 * the assertion generator with those settings. If the generator produced a verify step, its result
 * is returned unchanged. Otherwise the generated test's single act goes through a test builder
 * placed at the end of the input test, and the result's incompleteness reason is cleared before it
 * is returned.
 */
package com.zalviren.fuzztest.generation2.assertion;

import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;

import java.util.Optional;

/**
 * Assert about function result.
 */
public final class AssertionAdder
    implements com.zalviren.fuzztest.generation2.AssertionAdder {
  /**
   * Soft per-method timeout from the session settings, converted to milliseconds and passed to
   * every assertion-generation run.
   */
  private final long timeoutMillis;

  private final ClassLoaderProvider methodContext;
  private final ClassInfoIndex executionContext;
  private final FactoryMethodProvider assertionConfig;

  private AssertionAdder(
      long timeoutMillis,
      ClassLoaderProvider methodContext,
      ClassInfoIndex executionContext,
      FactoryMethodProvider assertionConfig) {
    this.timeoutMillis = timeoutMillis;
    this.methodContext = methodContext;
    this.executionContext = executionContext;
    this.assertionConfig = assertionConfig;
  }

  /**
   * The factory-method provider and the class loader provider are both built from the session's
   * user class loader. The index reader feeds both the provider and the stored execution context.
   */
  public static AssertionAdder create(
      final FuzzSession fuzzSession, final String fileNameHint) {
    final FactoryMethodProvider assertionConfig =
        new FactoryMethodProvider(
            fileNameHint,
            fuzzSession.getUserClassLoader(),
            fuzzSession.getIndexReader());

    return new AssertionAdder(
        fuzzSession.getSettings().getPerMethodTimeouts().getSoftTimeout().toMillis(),
        new ClassLoaderProvider(fuzzSession.getUserClassLoader()),
        fuzzSession.getIndexReader(),
        assertionConfig);
  }

  @Override
  public final Tir addAssertions(
      final Tir tir,
      final MemberProvider testFactory,
      final SpringProxy springProxy) {
    final Tir generatedTir =
        AssertionGenerator.generateFor(
          tir,
          executionContext,
          testFactory,
          assertionConfig,
          timeoutMillis);

    // A result that already verifies something needs no wrapping and is returned as the generator
    // made it.
    if (generatedTir.hasVerifyStep()) {
      return generatedTir;
    }

    // We have only performed actions and haven't produced any assertions,
    // so the performed act is wrapped in a test builder.
    final TestTirBuilder builder =
        TestTirBuilder.createAtEnd(methodContext, tir);

    // Reached only when no verify step was produced. The generated act is handed to a builder that
    // starts at the end of the input test.
    builder.act(generatedTir.getSingleAct());

    generatedTir.setIncompletenessReason(Optional.empty());
    return generatedTir;
  }
}
