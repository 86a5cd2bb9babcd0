package com.zalviren.fuzztest.generators.filtered;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * In a Spring scenario (FuzzTestEngine registers it only with the scenario's bean filter), a class
 * that Spring makes a component of (a stereotype annotation) is taken from the test's application
 * context: its bean is of the class or a subtype of it (a proxy). Nothing else makes bean steps.
 */
public class SubtypeProvider implements MemberProvider {

  private final int rank;

  public SubtypeProvider(ClassLoaderProvider loader, int rank) {
    this.rank = rank;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
    if (!(type instanceof ClassTypeTerm) || TypeTerms.isInterfaceOrAbstract(type)
        || !new ClassFilter().isComponent(type.getRawClass())) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        new RankedMember(BlockResult.ofStep(new GetBeanExpression(type, null)), rank, this));
  }
}
