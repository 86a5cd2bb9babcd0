/*
 * Sends a value or function request to the registered candidate providers in registration order
 * and concatenates their results. findValues and findFunctions each first consume one unit of the
 * request's remaining budget and return nothing once it is exhausted. findFunctions also tolerates
 * failing providers, so the others can still contribute.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.limitation.ArrangeThrowsMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CollectingScenarioSource implements CandidateProvider {

  static {
    LogSupport.getLogger(CollectingScenarioSource.class);
  }

  private final List<CandidateProvider> sources;

  public CollectingScenarioSource() {
    sources = new ArrayList<>();
  }

  public final void add(CandidateProvider r) {
    sources.add(r);
  }

  @Override
  public final List<RankedValue> findValues(ArgumentFlags flags, ObjectRequest obj) {
    // The budget is checked before any provider is asked, so a request that has run out yields an
    // empty list and no provider is called.
    if (obj.decrementRemaining() < 0) {
      return Collections.emptyList();
    }
    List<RankedValue> results = new ArrayList<>();
    sources.stream()
        .map(p -> p.findValues(flags, obj))
        .forEachOrdered(results::addAll);
    return results;
  }

  @Override
  public final List<RankedValue> findAllValues(ArgumentFlags flags, ObjectRequest obj) {
    // Unlike the other two lookups, this one spends no budget.
    return sources.stream()
        .flatMap(p -> p.findAllValues(flags, obj).stream())
        .collect(Collectors.toList());
  }

  @Override
  public final List<RankedFunction> findFunctions(ArgumentFlags flags, ObjectRequest obj) {
    if (obj.decrementRemaining() < 0) {
      return Collections.emptyList();
    }
    List<RankedFunction> results = new ArrayList<>();
    LimitationMessage error = null;
    // Only the last failure is kept; an earlier error is overwritten when a later provider also
    // fails.
    for (CandidateProvider r : sources) {
      try {
        results.addAll(r.findFunctions(flags, obj));
      } catch (Exception e) {
        // We can't arrange this but other types can be arranged so we can still continue testing.
        if (e instanceof BaseException && (((BaseException) e).getBaseMessage() instanceof LimitationMessage)) {
          error = (LimitationMessage) ((BaseException) e).getBaseMessage();
        } else {
          // Failures that do not carry a limitation message are wrapped as an ArrangeThrowsMessage
          // that names the executable as Class.method.
          MethodSignature signature = MethodSignature.fromExecutable(
              flags.getExecutable());
          String qualifiedMethod =
            signature.getClassName() + "." + signature.getMethodName();
          error = new ArrangeThrowsMessage(qualifiedMethod, e);
        }
      }
    }
    // Results take precedence over errors: if any provider succeeded, the failures are dropped;
    // otherwise the remembered error is thrown, and if there is none the list is empty.
    if (!results.isEmpty()) {
      return results;
    }
    if (error != null) {
      throw new BaseException(error);
    }
    return Collections.emptyList();
  }

}
