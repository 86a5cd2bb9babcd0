package com.zalviren.fuzztest.generators.filtered;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Offers a mock for each class type the scenario's bean filter accepts: a Spring scenario hands the
 * engine the types its attribute mocks, so the values the engine builds and the mocked beans stay
 * in step.
 */
public class ClassFilterProvider implements MemberProvider {

  private final Predicate<ClassTypeTerm> filter;
  private final int rank;

  public ClassFilterProvider(ClassLoaderProvider loader, Predicate<ClassTypeTerm> filter, int rank) {
    this.filter = filter;
    this.rank = rank;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
    if (!(type instanceof ClassTypeTerm) || request.isMockingForbidden()
        || !filter.test((ClassTypeTerm) type)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        new RankedMember(BlockResult.ofStep(new MockInstanceTerm(type)), rank, this));
  }
}
