/*
 * Supplies a java.security.Principal for any request context. It builds a UserPrincipal whose name
 * comes from the request label.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;
import java.util.function.Predicate;

public final class PrincipalGenerator extends CustomInputRule {

  public PrincipalGenerator(ClassLoaderProvider context) {
    super(context, ContextPredicates.anyContext(), null, "code");
  }

  @Override
  protected final boolean matchesValue(TypeDescriptor2 type) {
    // Only the exact Principal type qualifies, not its implementations. The cast fixes the target
    // type of the method reference.
    return type.matchesClass((Predicate<Class<?>>) Principal.class::equals);
  }

  @Override
  protected final BlockResult buildRule(TypeDescriptor2 type, ValueRequest request) {
    // The label becomes the principal's name. A null or empty label falls back to a fixed default
    // name.
    String fullName = request.getLabel();
    TestTirBuilder tb = TestTirBuilder.create(context);
    ImmediateExpression nameExpression =
        tb.immediate(
            TypeTerms.stringType,
            fullName == null || fullName.isEmpty() ? "John Smith" : fullName);
    // The descriptor "(Ljava/lang/String;)V" selects the UserPrincipal constructor that takes one
    // String.
    return tb.buildBlockResult(
            tb.construct(
                new ClassTypeTerm(UserPrincipal.class),
                "(Ljava/lang/String;)V",
                new Step[] {nameExpression}));
  }
}
