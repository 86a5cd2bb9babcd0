/*
 * Produces one test input per call. The replayer builds a MockMvc test from the pair's original
 * arguments, and the test is copied. The copy's DI attribute is then replaced by the factory's
 * transform, filtered by the expression predicate. A transform failure does not abort. The copy is
 * executed and returned as a single-element list.
 */
package com.zalviren.fuzztest.mockmvc;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.generation2.TestGenerationUtils;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.fuzztest.mockmvc2.MvcTestGenerator;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AttributeFactory;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.List;

/**
 * Generates Tirs for test methods in an MVC app.
 */
public final class MockMvcTestGenerator implements TestInputSource {

  private final MvcTestGenerator replayer;
  private final FuzzContext context;
  private final UnstubbedCalls resolver;
  private final Attribute attribute;
  private AttributeFactory factory;
  private ExpressionPredicate predicate;

  public MockMvcTestGenerator(
      MvcTestGenerator replayer,
      FuzzContext context,
      UnstubbedCalls resolver,
      Attribute attribute,
      AttributeFactory factory,
      ExpressionPredicate predicate) {
    this.replayer = replayer;
    this.context = context;
    this.resolver = resolver;
    this.attribute = attribute;
    this.factory = factory;
    this.predicate = predicate;
  }

  @Override
  public final List<Tir> generateInputs(ReplacementPair replacementPair, int count) {
    ArgumentFlags original = replacementPair.getOriginal();
    Tir replay =
        replayer.buildTest(
            original,
            resolver,
            context.getClassLoaderProvider(),
            context.getMemberProvider(),
            5);
    // The attribute change and the execution below act on the copy, not on the Tir from the
    // replayer.
    Tir finalTir = replay.deepCopy();
    try {
      // The attribute of finalTir is replaced with the factory's transform of the target, keeping
      // only expressions for which the request predicate holds.
      finalTir.setDiAttribute(
          factory.transform(
              replay.getMutType().getDefiningType(),
              attribute,
              expr -> predicate.test(expr, false)));
    } catch (BaseException e) {
      finalTir.withIncompletenessReason(e.getBaseMessage());
    }
    // Every step of the final Tir is executed before it is returned.
    TestGenerationUtils.executeAll(finalTir);
    return Collections.singletonList(finalTir);
  }
}
