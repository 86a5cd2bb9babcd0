package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A utility for finding sub-trees or AST nodes that match a given
 * pattern.
 */
public class NodeFinder {

    private NodeFinder() {
    }
    public NodeFinder(final TypeDescriptor2 source, final boolean allowPartialTypeMatches) {

        this.source = source;
    }

    /**
     * Find all nodes matching the given matcher inside a given parse tree.
     *
     * @param matcher  a matcher that specifies the nodes to be found
     * @param <T>  the type of nodes to be matched
     * @return list of  all matching nodes
     */
    public static <T extends ASTNode> List<T> findAll(
        final ASTNode source,
         NodeMatcher<T> matcher) {
        // The raw cast lets the matcher be tried on every node. Type filtering is left to the
        // matcher's own predicates, as in ofType.
        MatchingVisitor visitor = new MatchingVisitor((NodeMatcher) matcher);
        source.accept(visitor);
        // Unchecked cast. Results come in pre-order of the tree.
        return visitor.getMatches().stream()
               .map(result -> (T) result.getNode())
               .collect(Collectors.toList());
    }

    /**
     * Matches a single node, collecting the labelled values of the matcher on success.
     */
    public static <T extends ASTNode, U extends ASTNode> Optional<MatchResult> matchNode(
        final NodeMatcher<T> matcher,
        final U current) {
        MatchResult result = null;
        // Unchecked cast because of erasure. Labelled values are collected only on a match.
        if (matcher.matches((T) (ASTNode) current)) {
            result = new MatchResult(current);
            matcher.collect(result);
        }
        // Reset runs whether or not the node matched. This clears recorded matches across the
        // whole matcher tree so the next node starts fresh.
        matcher.reset();
        return Optional.ofNullable(result);
    }

    private static ASTNode nodeOf(final MatchResult result) {
        return result.getNode();
    }

    private static Optional tryMatch(
             NodeMatcher matcher,
        final ASTNode node) {
        return matchNode(matcher, node);
    }

    public TypeDescriptor2 source;
}
