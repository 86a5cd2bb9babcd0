/*
 * Offers a single ranked parameter binding per request and marks it required, with rank 100, when
 * the requested member matches a failed null check recorded for the request's context; otherwise
 * the rank is 0. findValues contributes nothing. findFunctions reads the recording from the shared
 * ValueStore and maps each failed null check to a pair of dotted owner name and field or method
 * name. It then looks for the pair built from the request's defining type and label. The binding
 * comes from ParameterBinder, using the member and type sources given to the constructor.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Ranks parameter bindings higher when a null check on the bound member was recorded as failed.
 */
public class NullCheckCandidates implements CandidateProvider {

  private static final Logger log = LogSupport.getLogger(NullCheckCandidates.class);

  /**
   * Used only to translate failed null checks on methods: addersOf for the owning class maps a
   * name and descriptor to the method name that is compared with the request label.
   */
  private final ClassInfoIndex methodNameResolver;
  private final ValueStore valueStore;
  private final MemberProvider candidateSource;
  private final ClassLoaderProvider typeSource;

  public NullCheckCandidates(
      ClassLoaderProvider typeSource,
      ValueStore valueStore,
      MemberProvider candidateSource,
      ClassInfoIndex methodNameResolver) {
    this.typeSource = typeSource;
    this.candidateSource = candidateSource;
    this.methodNameResolver = methodNameResolver;
    this.valueStore = valueStore;
  }

  @Override
  public final List<RankedValue> findValues(ArgumentFlags request, ObjectRequest objectRequest) {
    // No plain values come from here; this provider contributes only through findFunctions.
    return Collections.emptyList();
  }

  @Override
  public final List<RankedFunction> findFunctions(
      ArgumentFlags request, ObjectRequest objectRequest) {
    boolean required;
    // With no label there is nothing to compare with recorded members, so the binding keeps rank 0
    // and is not required.
    if (objectRequest.getLabel() == null) {
      required = false;
    } else {
      // A context with no stored recording gives null, which also leaves required false.
      Runtime.RecordedValues recordedValues = valueStore.getValues(objectRequest.getContext());
      required =
          recordedValues != null
              && recordedValues.failedNullChecks.stream()
                  .map(
                      member -> {
                        // Owners are recorded with slashes, so "a/b/C" becomes "a.b.C" before
                        // being compared with the name taken from the request's defining type.
                        String className = member.owner.replaceAll("/", ".");
                        // A field member pairs directly with its own name, with no lookup.
                        if (member.isField()) {
                          return Pair.of(className, member.member);
                        }
                        // A method member is resolved by name and descriptor; when there is no
                        // entry it maps to null and is dropped by the filter below, so it can
                        // never match.
                        String methodName =
                            methodNameResolver
                                .addersOf(className)
                                .get(NameAndDescriptor.create(member.member, member.desc));
                        if (methodName != null) {
                          return Pair.of(className, methodName);
                        }
                        return null;
                      })
                  .filter(Objects::nonNull)
                  .collect(CollectorUtils.toSet())
                  .contains(
                      Pair.of(TypeTerms.getSimpleName(request.getDefiningType()), objectRequest.getLabel()));
    }
    // For example, a request labelled "count" whose defining type matches an owner with a failed
    // null check on field "count" gets 100 and required true; any other request gets 0 and false.
    int rank = required ? 100 : 0;
    // An empty result from bind gives an empty list; otherwise one RankedFunction carries the
    // computed rank and required flag.
    return ParameterBinder.bind(candidateSource, typeSource, request, objectRequest)
        .map(
            binder -> Collections.singletonList(new RankedFunction(binder, rank, this, required)))
        .orElse(Collections.emptyList());
  }
}
