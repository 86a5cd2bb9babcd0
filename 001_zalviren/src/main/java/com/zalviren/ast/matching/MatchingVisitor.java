package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * An AST visitor that collects nodes matching a given {@link NodeMatcher}.
 */
public final class MatchingVisitor extends ASTVisitor {

    private final NodeMatcher<ASTNode> matcher;

    /**
     * Look for nodes matching the given matcher at every node in the AST.
     */
    @Override
    public final void preVisit(ASTNode node) {
        // preVisit runs before a node's children, so matches are collected in pre-order. matchNode
        // resets the matcher after every node.
        NodeFinder.matchNode(matcher, node).ifPresent(m -> matches.add(m));
    }

    /**
     * Returns all nodes marked matching the matcher supplied to this visitor.
     */
    final List<MatchResult> getMatches() {
        // Returns the live list, not a copy.
        return matches;
    }

    /**
     * Create a visitor that looks for AST nodes matching the supplied {@code matcher}.
     */
    MatchingVisitor(
        final NodeMatcher<ASTNode> matcher
    ) {

        this.matcher = matcher;
        this.matches = new ArrayList<>();
    }
    private final List<MatchResult> matches;
}
