package com.zalviren.fuzztest.rules;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.TirRewriter;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Uses a list of {@link Step} within a {@link BlockResult} as a rule to generate a value of a
 * particular group of types {@code T} (the element type of the result value or the result value
 * itself).
 */
public class ImmediateTypeRule extends CustomInputRule {

  private final BlockResult source;
  private final TypeDescriptor2 elementType;
  private final TypeDescriptor2 immediateType;

  static {
    LogSupport.getLogger(ImmediateTypeRule.class);
  }

  ImmediateTypeRule(
      ClassLoaderProvider context,
      Predicate<ValueRequest> filter,
      @Nullable Path ruleId,
      String requestPath,
      BlockResult source) {
    super(context, filter, ruleId, requestPath);
    this.source = source;
    // Both types come from the source block's result and are fixed at construction; requests never
    // change what this rule matches.
    TypeDescriptor2 type = source.getResult().getType();
    this.immediateType = type.getUnboxedTerm();
    this.elementType = type.getBoxedTerm();
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // Matches the immediate type or its element type exactly
    return type.equals(immediateType) || type.equals(elementType);
  }

  /**
   * Type and request are ignored, so every match yields the same source steps, rewritten.
   */
  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    // Return a rewritten copy of the steps
    return TirRewriter.rewriteGraph(source, context, new TirRewriter.Rewriter(), false);
  }

  @Override
  public String toString() {
    // Only immediateType is shown, although a request for elementType also matches.
    return String.format(
        "%s immediate type==%s && %s => %s",
        name,
        immediateType,
        filter,
        source.getSteps().stream().map(Object::toString).collect(Collectors.joining("; ")));
  }
}
