/*
 * Rewrites a method's syntax tree so that each local variable used exactly once gets its
 * initializer moved to that usage, and separately acts as an assertion strategy for `LocalTime`
 * values. For inlining, all edits are recorded on the given `ASTRewrite` under one edit group and
 * take effect only when that rewrite is applied. For assertions, the strategy builds a block that
 * checks the runtime value's `toString()` against the expected text.
 */
package com.zalviren.combiner.inlining;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.ast.matching.NodeFinder;
import com.zalviren.ast.matching.NodeMatcher;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

public class VariableInliner implements AssertionStrategy {

  /**
   * Pushes the assigned values whenever possible to the point of the variable usage.
   */
  public static void inlineVariables(ASTRewrite rewrite, MethodDeclaration method) {
    final List<VariableDeclarationStatement> variableDeclarations =
        NodeFinder.findAll(method, NodeMatcher.ofType(VariableDeclarationStatement.class));

    final TextEditGroup editGroup = new TextEditGroup("INLINE");

    for (VariableDeclarationStatement varDeclaration : variableDeclarations) {
      List<VariableDeclarationFragment> fragments = varDeclaration.fragments();

      // The filter both records each replacement on the rewrite and keeps the fragments that were
      // inlined, so the collected list is exactly what must be removed afterwards.
      List<VariableDeclarationFragment> rewrittenFragments = fragments.stream().filter(decl -> {
        SimpleName varName = decl.getName();
        // Usages are matched by identifier anywhere in the method, skipping the declaring name
        // node itself.
        List<SimpleName> usages = NodeFinder.findAll(
            method,
            NodeMatcher.ofType(SimpleName.class).where(name -> name.getIdentifier()
                .equals(varName.getIdentifier()) && !name.equals(varName)));

        Expression value = decl.getInitializer();
        // A fragment with zero usages or with two or more is left untouched and keeps its
        // declaration.
        if (usages.size() == 1) {
          rewrite.replace(usages.get(0), value, editGroup);
          return true;
        } else {
          return false;
        }

      }).collect(Collectors.toList());

      // Example: for `int a = 1, b = 2;` with both used once, the whole statement is removed; if
      // only `a` was inlined, just its fragment goes and `int b = 2;` remains.
      if (rewrittenFragments.size() == fragments.size()) {
        rewrite.remove(varDeclaration, editGroup);
      } else {
        rewrittenFragments.forEach(fragment -> rewrite.remove(fragment, editGroup));
      }
    }
  }

  /**
   * Accepts only tasks whose object is a `LocalTime`; any other object, or null, is rejected.
   */
  @Override
  public GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider, GenerationTask task) {
    if (task.getObject() != null && task.getObject() instanceof LocalTime) {
      LocalTime expected = (LocalTime) task.getObject();
      TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
      // The expected text is fixed at generation time; for example, `LocalTime.of(10, 15)` yields
      // the constant "10:15".
      ImmediateExpression constant = builder.immediate(expected.toString());

      builder.assertEquals(constant,
          builder.invokeInstance(Bound.of(LocalTime.class).toTypeTerm(), "toString", "()Ljava/lang/String;",
              task.getVariable()),
          "LocalTime object differ.");
      return GenerationDecision.acceptWith(builder.buildBlock());
    }
    return GenerationDecision.reject();
  }
}
