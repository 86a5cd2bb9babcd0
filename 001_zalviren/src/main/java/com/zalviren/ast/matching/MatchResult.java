/*
 * Holds the node a matcher accepted, plus the values collected while matching, which are kept by
 * label or, without one, in order.
 */
package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.Optional;

/**
 * A result of a match of a tree matcher.
 */
public final class MatchResult {
    public MatchResult(final ASTNode node) {

        this.node = node;
    }

    public final ASTNode getNode() {
        return node;
    }

    final void addValue(final Optional<String> label,final ASTNode value) {
        values.add(label, value);
    }
    private final ASTNode node;
    private final NamedValues<ASTNode> values =
        new NamedValues<ASTNode>();
}
