/*
 * Shortens names in a parsed test class by recording, through an ASTRewrite, edits that drop
 * qualifiers its imports already cover; it also asserts LocalDate values by their text. Visitor
 * relies on traversal order: a CompilationUnit visits its imports before its types, so the import
 * sets are full before any call or qualified name is examined. Edits are only recorded in the
 * rewrite under one TextEditGroup, and the AST itself is left unchanged.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;

public class NameSimplifier implements AssertionStrategy {
  static final class Visitor extends ASTVisitor {
    private final ASTRewrite rewrite;
    /**
     * Fully qualified names of single-type imports, in source order; wildcard imports are not
     * kept.
     */
    private final Set<String> importNames = new LinkedHashSet<>();
    private final Set<String> staticImportNames = new LinkedHashSet<>();
    private final Set<ASTNode> skippedNodes = new LinkedHashSet<>();
    private final TextEditGroup simplifyGroup = new TextEditGroup("simplify-names");

    public Visitor(final ASTRewrite rewrite) {
      this.rewrite = rewrite;
    }

    @Override
    public final boolean visit(final ImportDeclaration node) {
      final Name importName;
      final String fullName = (importName = node.getName()).getFullyQualifiedName();

      if (node.isOnDemand()) {
        // A wildcard import names a package or type, which no simple name stands for.
      } else if (node.isStatic()) {
        staticImportNames.add(fullName);
      } else {
        importNames.add(fullName);
      }

      // The import's own name equals an entry just stored, so without skipping it the import line
      // itself would be shortened to its last segment.
      skippedNodes.add(importName);

      return super.visit(node);
    }

    @Override
    public final boolean visit(final MethodInvocation node) {
      final Expression callerExpression;
      
      if (!((callerExpression = node.getExpression()) instanceof Name)) {
        return super.visit(node);
      }

      final Name qualifier;
      // The qualifier's full name and the called identifier, joined by
      // DateAssertionBuilder.joinWithDot, must equal a static import exactly, so only a qualifier
      // spelled as in the import is removed.
      final String fullCallerName = DateAssertionBuilder.joinWithDot(
        (qualifier = (Name) callerExpression).getFullyQualifiedName(),
        node.getName().getIdentifier()
      );

      if (staticImportNames.contains(fullCallerName)) {
        rewrite.remove(callerExpression, simplifyGroup);
        // The removed qualifier may itself be an imported QualifiedName; skipping it keeps the
        // QualifiedName visit from also replacing a node already removed.
        skippedNodes.add(callerExpression);
      }

      return super.visit(node);
    }

    @Override
    public final boolean visit(final QualifiedName node) {
      if (skippedNodes.contains(node)) {
        return super.visit(node);
      }

      final String qualifiedString = node.getFullyQualifiedName();

      if (staticImportNames.contains(qualifiedString) || importNames.contains(qualifiedString)) {
        // A copy is used because the rewrite needs a fresh node, not one still attached to the
        // tree: with import java.util.List, java.util.List becomes List.
        final ASTNode replacement = ASTNode.copySubtree(node.getAST(), node.getName());
        rewrite.replace(node, replacement, simplifyGroup);
      }

      return super.visit(node);
    }
  }

  /**
   * The rewrite must be built on testClassAST's AST, since every edit targets its nodes; applying
   * the recorded edits is left to the caller.
   */
  public static void simplify(final ASTRewrite rewrite, final CompilationUnit testClassAST) {
    testClassAST.accept(new Visitor(rewrite));
  }

  @Override
  public GenerationDecision generateTests(ClassLoaderProvider loader, GenerationTask task) {
    if (task.getObject() == null || !(task.getObject() instanceof java.time.LocalDate)) {
      return GenerationDecision.reject();
    }

    final LocalDate localDate = (LocalDate) task.getObject();
    final TestTirBuilder t = TestTirBuilder.create(loader);

    // The expected text comes from the live value now, in ISO form yyyy-MM-dd, and is compared
    // with toString called on the test's variable.
    final ImmediateExpression expectedToString = t.immediate(localDate.toString());
    final Step actualToString = t.invokeInstance(Bound.of(LocalDate.class).toTypeTerm(), "toString", "()Ljava/lang/String;", task.getVariable());

    t.assertEquals(expectedToString, actualToString, "LocalDate object differ.");
    return GenerationDecision.acceptWith(t.buildBlock());
  }
}
