package com.zalviren.combiner.rewrite;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Writes a type out in full where it is referred to by its simple name, for an import that could
 * not be added: references to {@code Foo} become {@code a.b.Foo}.
 */
public final class QualifiedNameRenamer extends ASTVisitor {

  private final ASTRewrite rewrite;

  private final SimpleName simpleName;

  private final Name qualifiedName;

  public QualifiedNameRenamer(
      final ASTRewrite rewrite, final SimpleName simpleName, final Name qualifiedName) {
    this.rewrite = rewrite;
    this.simpleName = simpleName;
    this.qualifiedName = qualifiedName;
  }

  @Override
  public boolean visit(final SimpleName node) {
    if (!node.getIdentifier().equals(simpleName.getIdentifier()) || !isTypeReference(node)) {
      return false;
    }
    final ASTNode replacement = ASTNode.copySubtree(node.getAST(), qualifiedName);
    if ((node.getFlags() & ASTNode.ORIGINAL) != 0) {
      rewrite.replace(node, replacement, null);
    } else {
      // A node made after parsing (a test being inserted) is written out as it stands, so the
      // rewrite would not see a replacement recorded for it: change it in place.
      node.getParent().setStructuralProperty(node.getLocationInParent(), replacement);
    }
    return false;
  }

  // Type positions and the leftmost qualifier of a static member access.
  private static boolean isTypeReference(final SimpleName node) {
    final StructuralPropertyDescriptor location = node.getLocationInParent();
    return location == SimpleType.NAME_PROPERTY
        || location == MethodInvocation.EXPRESSION_PROPERTY
        || location == QualifiedName.QUALIFIER_PROPERTY
        || location == MarkerAnnotation.TYPE_NAME_PROPERTY
        || location == NormalAnnotation.TYPE_NAME_PROPERTY
        || location == SingleMemberAnnotation.TYPE_NAME_PROPERTY;
  }
}
