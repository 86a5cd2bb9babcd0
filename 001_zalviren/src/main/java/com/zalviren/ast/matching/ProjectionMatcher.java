package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.Optional;
import java.util.function.Function;

/**
 * A matcher that applies the second matcher to a projection of the node
 * matched by the first matcher.
 *
 * @param <T> Type of first node
 * @param <U> Type of second node
 * @param <V> Type of the projected value
 */
public final class ProjectionMatcher<
    T extends ASTNode, 
    U extends ASTNode, V>
    extends BinaryNodeMatcher<T, U, T> {
    @java.lang.Override
    protected final boolean accepts(final T node) {
        if (!first().matches(node)) {
            return false;
        }
        ASTNode property =
            first().getMatched()
                .orElse(node);
        // No projection is ever set here, so the identity applies and the second matcher sees the
        // first matcher's node.
        Optional<Function<ASTNode, Object>> maybeProjection = Optional.empty();
        Object projected;
        try {
            projected =
              maybeProjection.orElse(o -> o).apply(property);
        } catch(java.lang.ClassCastException e) {
            return false;
        }
        return ((NodeMatcher) second()).matches((ASTNode) projected);
    }

    @java.lang.Override
    protected final Optional<T> getMatched() {
        // Outer matchers see the first matcher's node as this matcher's match.
        return first().getMatched();
    }
}
