package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

/**
 * A matcher of two related nodes.
 *
 * Base class for matching nodes like {@link ProjectionMatcher} and {@link DescendantMatcher}.
 *
 * @param <T> Type of first node
 * @param <U> Type of second node
 * @param <V> Type of the resulting node
 */
public abstract class BinaryNodeMatcher<
    T extends ASTNode, 
    U extends ASTNode, 
    V extends ASTNode>
    extends NodeMatcher<V> {


    /**
     * Subclasses keep the first matcher at child index 0 and the second at index 1, so children
     * must hold at least two entries. The double cast goes through the raw type to change the
     * generic parameter.
     */
    final NodeMatcher<T> first() {
        return (NodeMatcher<T>) (NodeMatcher) children.get(0);
    }

    final NodeMatcher<U> second() {
        return (NodeMatcher<U>) (NodeMatcher) children.get(1);
    }
}
