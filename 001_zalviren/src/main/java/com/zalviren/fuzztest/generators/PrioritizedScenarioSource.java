package com.zalviren.fuzztest.generators;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Resolves members from the primary providers and consults the fallback providers only when the
 * primary ones produce too little.
 */
@SuppressWarnings({
  "UseOfClone",
  "UseOfConcreteClass"
})
public final class PrioritizedScenarioSource implements MemberProvider {

  private List<MemberProvider> primary;
  private List<MemberProvider> fallback;
  private final int limit;

  public PrioritizedScenarioSource(int limit) {
    primary = new ArrayList<>();
    fallback = new ArrayList<>();
    this.limit = limit;
  }

  public final void addPrimary(MemberProvider provider) {
    primary.add(provider);
  }

  public final void addFallback(MemberProvider provider) {
    fallback.add(provider);
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest obj) {
    // Primary results suffice when there are two or more, or exactly one that is not an immediate
    // null. Otherwise fallback results are placed first. Each part is limited separately, so up to
    // twice limit entries can be returned. When the primaries yield nothing but a limitation,
    // collectFrom throws and the fallback is never asked.
    List<RankedMember> result = collectFrom(primary, type, obj);
    if (result.size() >= 2) {
      return result;
    } else {
      if (result.size() == 1) {
        Object r = result.get(0).member.getResult();
        boolean isNull = r instanceof ImmediateExpression && ((ImmediateExpression) r).isNull();
        if (!isNull) {
          // we manage to build only one value, which is not `null`
          return result;
        }
      }
    }
    // prepend fall-back results to main results
    result.addAll(0, collectFrom(fallback, type, obj));
    return result;
  }

  @Override
  public final List<RankedMember> findAllMembers(TypeDescriptor2 fieldType,
      ValueRequest spec) {
    // Only the primary providers are asked here.
    List<RankedMember> all = primary.stream()
        .flatMap(p -> p.findAllMembers(fieldType, spec).stream())
        .collect(Collectors.toList());
    return limitAndSort(all, fieldType, spec);
  }

  private List<RankedMember> collectFrom(List<MemberProvider> sources, TypeDescriptor2 type,
      ValueRequest args) {
    List<RankedMember> result = new ArrayList<>();
    /*
      A limitation is only rethrown when no source produced any value; other
      exceptions are rethrown immediately.
     */
    BaseException limitation = null;
    // Any non-limitation BaseException propagates at once, discarding earlier results. Of several
    // limitations, only the last is kept.
    for (MemberProvider s : sources) {
      try {
        List<RankedMember> newScenarios = s.findMembers(type, args);
        result.addAll(newScenarios);
      } catch (BaseException e) {
        if (e.getBaseMessage() instanceof LimitationMessage) {
          limitation = e;
        } else {
          throw e;
        }
      }
    }
    if (result.isEmpty() && limitation != null) {
      throw limitation;
    }
    return limitAndSort(result, type, args);
  }

  private List<RankedMember> limitAndSort(List<RankedMember> members,
      TypeDescriptor2 fieldType, ValueRequest spec) {
    final List<RankedMember> results;
    // For abstract types with a non-zero offset, entries are skipped before limiting. Example: 7
    // members, limit 5, period 3, offset 4 gives length min(3, 5) = 3 and skips 4 % 3 = 1 entry. A
    // period below 1 counts as 1, and length is 0 only when there are no members.
    if ((TypeTerms.isInterfaceOrAbstract(fieldType) || TypeTerms.isAbstractClass(fieldType))
        && spec.getOffset() != 0) {
      List<RankedMember> elements =
          members.stream().sorted(Collections.reverseOrder()).distinct().collect(Collectors.toList());
      int length =
          Integer.min(Integer.max(1, spec.getPeriod()), Integer.min(members.size(), this.limit));
      int offset = length == 0 ? 0 : spec.getOffset() % length;
      results = elements.stream().skip(offset).limit(limit).collect(Collectors.toList());
    } else {
      results = members.stream().sorted(Collections.reverseOrder()).distinct().limit(limit)
          .collect(Collectors.toList());
    }
    return results;
  }

}
