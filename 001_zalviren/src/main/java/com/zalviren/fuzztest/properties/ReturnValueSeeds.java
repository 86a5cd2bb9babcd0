/*
 * Supplies argument values and functions through ParameterBinder, each returned as a single rank-0
 * entry or an empty list. Both value lookups hand ParameterBinder.bindOrElse a lambda that asks
 * valueProvider for a member of the flags' defining type. That request is visible, exact and sized
 * by the request's remaining budget. findValues takes the provider's best member, while
 * findAllValues takes the greatest of all its members. findFunctions relies on
 * ParameterBinder.bind alone.
 */
package com.zalviren.fuzztest.properties;

import com.zalviren.cover.resolve.CandidateProvider;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ObjectRequest;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.RankedValue;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class ReturnValueSeeds implements CandidateProvider {

  private MemberProvider valueProvider;
  private final ClassLoaderProvider typeContext;

  /**
   * The priority argument is not read, so every result carries rank 0.
   */
  public ReturnValueSeeds(
      ClassLoaderProvider typeContext, @SuppressWarnings("unused") long priority, MemberProvider valueProvider) {
    this.valueProvider = valueProvider;
    this.typeContext = typeContext;
  }

  @Override
  public final List<RankedValue> findValues(ArgumentFlags flags, ObjectRequest request) {
    return ParameterBinder.bindOrElse(
            () -> {
              // With an exact request, a ConstraintGenerator acting as the value provider offers
              // only the bean with no members bound.
              Optional<RankedMember> valueMember =
                  valueProvider.findBestMember(
                      flags.getDefiningType(),
                      ValueRequest.builder(request.getRemaining(), request.getOrigin())
                          .setVisible(true)
                          .setExact(true)
                          .build());
              return valueMember.map(RankedMember::getMember);
            },
      valueProvider,
      typeContext,
      flags,
      request)
        .map(value -> Collections.singletonList(new RankedValue(value, 0, this)))
        .orElse(Collections.emptyList());
  }

  @Override
  public final List<RankedValue> findAllValues(ArgumentFlags flags, ObjectRequest request) {
    return ParameterBinder.bindOrElse(
            () -> {
              ValueRequest spec =
                  ValueRequest.builder(request.getRemaining(), request.getOrigin())
                      .setVisible(true)
                      .setExact(true)
                      .build();
              List<RankedMember> members = valueProvider.findAllMembers(flags.getDefiningType(), spec);
              // The maximum under RankedMember's natural ordering is taken, and with no members
              // the Optional is empty.
              Optional<RankedMember> member = members.stream().max(Comparator.naturalOrder());
              return member.map(RankedMember::getMember);
            },
      valueProvider,
      typeContext,
      flags,
      request)
        .map(value -> Collections.singletonList(new RankedValue(value, 0, this)))
        .orElse(Collections.emptyList());
  }

  @Override
  public final List<RankedFunction> findFunctions(ArgumentFlags flags, ObjectRequest context) {
    // The bound function is ranked 0 and created with false as its last flag. A failed bind gives
    // an empty list.
    return ParameterBinder.bind(valueProvider, typeContext, flags, context)
        .map(
            fn ->
                Collections.singletonList(
                    new RankedFunction(fn, 0, this, false)))
        .orElse(Collections.emptyList());
  }
}
