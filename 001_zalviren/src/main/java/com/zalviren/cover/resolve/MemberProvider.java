package com.zalviren.cover.resolve;

import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Interface for components supplying class members. */
public interface MemberProvider {

  /** Get ranked members for specified type in request context. */
  default List<RankedMember> findMembers(TypeDescriptor2 objectType, ValueRequest current) {
    // Converts to the older descriptor type and delegates. Implementers only need resolveMembers;
    // the finder methods all route through it unless overridden.
    return resolveMembers(TypeTerms.asDescriptor(objectType), current);
  }

  /** Find ranked members of specified type. */
  List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest context);

  /** All found members; by default the same as {@link #findMembers}. */
  default List<RankedMember> findAllMembers(TypeDescriptor2 type, ValueRequest context) {
    return findMembers(type, context);
  }

  /** Get the top ranked member, if any. */
  default Optional<RankedMember> findBestMember(TypeDescriptor2 objectType, ValueRequest context) {
    // Picks the highest rank. On ties Stream.max keeps the first member in list order, and an
    // empty list gives an empty Optional.
    return findMembers(objectType, context).stream().max(Comparator.naturalOrder());
  }
}
