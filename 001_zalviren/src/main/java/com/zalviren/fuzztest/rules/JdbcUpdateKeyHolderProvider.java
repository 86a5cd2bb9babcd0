/*
 * Offers a stub for calls to JdbcTemplate.update(PreparedStatementCreator, KeyHolder). When the
 * invoked method and its owner match, it mocks that call on the receiver step so the call answers
 * with a KeyHolder built around an integer literal. The literal is taken from the best
 * Integer-producing member found by the MemberProvider, and that member's block is added to the
 * result as a helper. Any other call gets an empty list.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.ScopedProvider;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Suggests a MockInstanceMethodTerm for JdbcTemplate.update( PrepareStatmentCreator , KeyHolder) .
 */
public class JdbcUpdateKeyHolderProvider implements ScopedProvider {

  /**
   * Supplies the isolated KeyHolder type used in the mocked answer.
   */
  private final SpringProxy solver;
  private final MemberProvider resolver;
  private final ClassLoaderProvider context;

  public JdbcUpdateKeyHolderProvider(
      ClassLoaderProvider context, SpringProxy solver, MemberProvider resolver) {
    this.context = context;
    this.solver = solver;
    this.resolver = resolver;
  }

  @Override
  public final List<RankedProvider> provide(Step step, Environment env, SizedSpec spec) {
    // All three checks must hold: the name update, the exact JVM descriptor of the two-argument
    // overload returning int, and an owner that is or extends JdbcTemplate. Otherwise there is no
    // suggestion.
    if (!env.getMethodName().equals("update")
        || !env.getDescriptor()
            .equals(
                "(Lorg/springframework/jdbc/core/PreparedStatementCreator;"
                    + "Lorg/springframework/jdbc/support/KeyHolder;)I")
        || !extendsJdbcTemplate(env.getOwnerType())) {
      return Collections.emptyList();
    }

    TestTirBuilder builder = TestTirBuilder.create(context);
    ValueRequest valueRequest =
        ValueRequest.builder(spec.getSize(), spec.getOrigin())
            .setOwner(MethodSignature.fromExecutable(env.getExecutable()))
            .build();
    // Throws IllegalStateException when no member yields an Integer, and the step below does the
    // same when that member's steps hold no immediate literal; otherwise the first
    // ImmediateExpression is used as the value.
    RankedMember rankedMember =
        resolver
            .findBestMember(TypeTerms.intBoxedType, valueRequest)
            .orElseThrow(() -> new IllegalStateException());
    ImmediateExpression immediate =
        (ImmediateExpression)
            rankedMember.member.getSteps().stream()
                .filter(t -> t instanceof ImmediateExpression)
                .findFirst()
                .orElseThrow(
                    () -> new IllegalStateException("Could not find value step for JdbcTemplateMockProvider."));
    // The member's block is added as a helper to this builder before the mock term is built.
    builder.addHelper(rankedMember.member);
    // Matches the call by the types of its two parameters and answers with a KeyHolder of the
    // isolated type that carries the literal.
    final MockInstanceMethodTerm body =
        builder.mockInstanceMethod(
            ArgumentFlags.fromTypeToken(env),
            step,
            Arrays.asList(
                new TypedArgument(TypeDescriptor2.of(env.getParameters()[0])),
                new TypedArgument(TypeDescriptor2.of(env.getParameters()[1]))),
            new AnswerAction(this.solver.getIsolatedTypes().KeyHolder(), immediate));

    // Returns one suggestion, ranked 10, whose block result is the mock term.
    return Collections.singletonList(
        new RankedProvider(builder.buildBlockResult(body), 10, this));
  }

  /**
   * Walks the superclass chain and returns false on reaching null or Object.
   */
  private boolean extendsJdbcTemplate(@Nullable Bound owner) {
    // Recurses up getSuperclass. For a class MyTemplate that extends JdbcTemplate, MyTemplate
    // fails the name test and its superclass JdbcTemplate passes, so the result is true. A class
    // with a null superclass, such as an interface, yields false.
    return owner != null
        && !Bound.OBJECT.equals(owner)
        && (owner.getClassName().equals("org.springframework.jdbc.core.JdbcTemplate")
            || extendsJdbcTemplate(owner.getRawClass().getSuperclass() == null
                ? null : Bound.of(owner.getRawClass().getSuperclass())));
  }
}
