package com.zalviren.combiner.rewrite;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

/**
 * Tells whether a statement mentions a name.
 */
public final class StatementMatcher {

  private StatementMatcher() {}

  /**
   * True when any simple name in the node, including the parts of qualified names, has the given
   * identifier.
   */
  public static boolean referencesName(final String identifier, final ASTNode statement) {
    final boolean[] found = {false};
    statement.accept(new ASTVisitor() {
      @Override
      public boolean visit(final SimpleName node) {
        if (node.getIdentifier().equals(identifier)) {
          found[0] = true;
        }
        return false;
      }
    });
    return found[0];
  }
}
