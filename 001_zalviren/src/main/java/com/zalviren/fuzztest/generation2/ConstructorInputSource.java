/*
 * Turns a replacement pair into candidate tests by asking two providers for values of the adjusted
 * parameter's type and merging what they return. The candidate provider contributes at most its
 * first ranked value, and the method call builder contributes all of its values after it. A
 * limitation failure from either provider is held back and rethrown only when nothing at all was
 * found; any other failure propagates at once. Each kept candidate, up to the caller's limit, is
 * built into a test for the original parameter by ValueInputSource.build with no attribute, then
 * stripped of dead steps.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.assertion.generator.sanitize.DeadStepRemover;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.executable.MethodCallBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.stacktrace.StackTraceFilter;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Provides test inputs built from the candidates of two candidate providers. */
public final class ConstructorInputSource implements TestInputSource {
  private final ClassLoaderProvider classLoaderProvider;
  private final StackTraceFilter stackTraceFilter;
  private final int depth;
  private final CandidateProvider candidateProvider;
  private final CandidateProvider methodCallBuilder;

  public ConstructorInputSource(
      ClassLoaderProvider classLoaderProvider,
      StackTraceFilter stackTraceFilter,
      int depth,
      CandidateProvider candidateProvider,
      MethodCallBuilder methodCallBuilder) {
    this.classLoaderProvider = classLoaderProvider;
    this.stackTraceFilter = stackTraceFilter;
    this.depth = depth;
    this.candidateProvider = candidateProvider;
    this.methodCallBuilder = methodCallBuilder;
  }

  @Override
  @CallsUserCodeUnprotected
  public final List<Tir> generateInputs(ReplacementPair pair, int maxNumberOfCandidates) {
    // The original flags are the ones each test is built for and named in the fallback error,
    // while the adjusted flags drive the lookup.
    final ArgumentFlags originalFlags = pair.getOriginal();
    final ArgumentFlags targetFlags = pair.getAdjusted();

    // The request uses this source's depth and the target's class (the first distinct object).
    final ObjectRequest request =
        ObjectRequest.builder(depth, targetFlags.getDefiningType()).build();

    final List<RankedValue> ranked = new ArrayList<>();
    // the last limitation reported by either provider
    BaseException limitationException = null;
    try {
      List<RankedValue> ranks = candidateProvider.findAllValues(targetFlags, request);
      // Only the top-ranked value is kept from this provider: values ranked A, B, C contribute
      // just A, which then sits ahead of every method call value.
      ranked.addAll(ranks.stream().limit(1).collect(Collectors.toList()));
    } catch (BaseException e) {
      if (!(e.getBaseMessage() instanceof LimitationMessage)) {
        throw e;
      } else {
        limitationException = e;
      }
    }

    try {
      ranked.addAll(methodCallBuilder.findValues(targetFlags, request));
    } catch (BaseException e) {
      if (!(e.getBaseMessage() instanceof LimitationMessage)) {
        throw e;
      } else {
        // A limitation here replaces one recorded from the first provider, so when both fail the
        // second provider's limitation is the one rethrown.
        limitationException = e;
      }
    }

    // Reached when both providers returned nothing or failed with limitations; with no limitation
    // recorded, the error names the original parameter's defining class.
    if (ranked.isEmpty()) {
      if (limitationException != null) {
        throw limitationException;
      }
      throw new BaseException(new ClassInstantiationMessage(ClassName.fromClass(originalFlags.getDefiningType().getRawClass())));
    }

    // The limit applies after merging, so a limit of 1 keeps only the candidate provider's value
    // whenever it found one.
    return ranked.stream()
        .limit(maxNumberOfCandidates)
        .map(
            candidate ->
                ValueInputSource.build(
                    originalFlags, candidate, classLoaderProvider, null, stackTraceFilter))
        .map(tir -> DeadStepRemover.create().transform(tir))
        .collect(Collectors.toList());
  }

}
