package com.zalviren.fuzztest.rules;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.utils.TirRewriter;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Uses a list of {@link Step} within a {@link BlockResult} as a factory method to generate a value.
 */
public class FactoryRule extends CustomInputRule {

  private final TypeDescriptor2 owner;
  private final ArgumentFlags method;
  private final BlockResult steps;

  static {
    LogSupport.getLogger(FactoryRule.class);
  }

  protected FactoryRule(
      ClassLoaderProvider context,
      TypeDescriptor2 owner,
      Predicate<ValueRequest> filter,
      @Nullable Path ruleId,
      String requestPath,
      ArgumentFlags method,
      BlockResult steps) {
    super(context, filter, ruleId, requestPath);
    this.owner = owner;
    this.method = method;
    this.steps = steps;
    // Checked only when assertions are enabled. A factory is either a static method or a
    // constructor of a class that can be instantiated.
    assert method.isStatic()
            || method.isConstructor() && !TypeTerms.isInterfaceOrAbstract(method.getDeclaringType())
        : method + " is expected to be static or a constructor of a non-abstract class";
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // There are three ways to match. The return type may be a subtype of the request, except
    // Object, which would let this factory answer every Object request. The return type may be
    // the same type as the request, Object included. Or the return type is a type variable and
    // owner fits the request.
    return (TypeTerms.isSubtype(method.getReturnType(), type) && !TypeTerms.objectType.equals(type))
        || (TypeTerms.isSubtype(type, method.getReturnType())
            && TypeTerms.isSubtype(method.getReturnType(), type))
        || (method.getReturnType() instanceof VariableTypeTerm
            && TypeTerms.isSubtype(owner, type)
            && !TypeTerms.objectType.equals(type));
  }

  /**
   * Type and request are ignored, so every match starts from the same stored steps.
   */
  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    // Return a rewritten copy of the steps
    return TirRewriter.rewriteGraph(steps, context, new TirRewriter.Rewriter(), false);
  }

  @Override
  protected final int getPriority() {
    return 60;
  }

  @Override
  public String toString() {
    return String.format(
        "%s factory type==%s && %s => %s",
        name,
        owner,
        filter,
        steps.getSteps().stream().map(Object::toString).collect(Collectors.joining("; ")));
  }
}
