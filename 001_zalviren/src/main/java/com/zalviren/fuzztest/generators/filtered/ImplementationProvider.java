package com.zalviren.fuzztest.generators.filtered;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * In a Spring scenario (FuzzTestEngine registers it only with the scenario's bean filter), an
 * interface or abstract class of the application (not the JDK's) is taken from the test's
 * application context: the bean that implements it.
 */
public class ImplementationProvider implements MemberProvider {

  private final int rank;

  public ImplementationProvider(ClassLoaderProvider loader, int rank) {
    this.rank = rank;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
    if (!(type instanceof ClassTypeTerm) || !TypeTerms.isInterfaceOrAbstract(type)
        || ReflectionUtils.isJdkClass(type.getRawClass().getName())) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        new RankedMember(BlockResult.ofStep(new GetBeanExpression(type, null)), rank, this));
  }
}
