/*
 * Restricts the traversal of qualified names and types so that only the leftmost simple name of
 * each qualified name reaches visit(SimpleName), as java does for java.util.List. Subclasses
 * override that method to see these root identifiers.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

public class QualifierVisitor extends ASTVisitor {
  @Override
  public boolean visit(final QualifiedName node) {
    visitRootName(node.getQualifier());
    // Returning false stops the default walk, which would otherwise also visit the inner
    // qualifiers and the right-hand simple name.
    return false;
  }

  @Override
  public boolean visit(final NameQualifiedType node) {
    node.getQualifier().accept(this);
    return false;
  }

  @Override
  public boolean visit(final QualifiedType node) {
    node.getQualifier().accept(this);
    return false;
  }

  // Walks down the qualifiers and visits only the leftmost simple name.
  private void visitRootName(final Name maybeRootNode) {
    if (maybeRootNode.isQualifiedName()) {
      visitRootName(((QualifiedName) maybeRootNode).getQualifier());
    } else {
      visit((SimpleName) maybeRootNode);
    }
  }
}
