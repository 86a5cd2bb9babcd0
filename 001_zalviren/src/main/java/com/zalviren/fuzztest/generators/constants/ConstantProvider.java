package com.zalviren.fuzztest.generators.constants;

import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.generators.literal.header.HttpHeaderKey;
import com.zalviren.fuzztest.literal.HttpHeaderProvider;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * Offers the literal a request names by its value: asked for an HTTP request header
 * ({@link HttpHeaderKey}), the header's value of its usual form ({@link HttpHeaderProvider}), as the
 * String immediate a controller test expects. Header names match whatever their case.
 */
public class ConstantProvider implements MemberProvider {

  private final int rank;

  public ConstantProvider(int rank) {
    this.rank = rank;
  }

  @Override
  public final List<RankedMember> resolveMembers(TypeDescriptor type, ValueRequest request) {
    if (!(request.getValue() instanceof HttpHeaderKey) || !type.equals(TypeTerms.stringType)) {
      return Collections.emptyList();
    }
    String name = ((HttpHeaderKey) request.getValue()).name;
    return HttpHeaderProvider.headers.entrySet().stream()
        .filter(header -> header.getKey().equalsIgnoreCase(name))
        .map(header -> new RankedMember(BlockResult.ofStep(
            new ImmediateExpression(TypeTerms.stringType, header.getValue())), rank, this))
        .findFirst()
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());
  }
}
