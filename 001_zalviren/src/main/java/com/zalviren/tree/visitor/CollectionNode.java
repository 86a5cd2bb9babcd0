/*
 * Wraps a list of child nodes, handing that same list to NodeVisitor.visitCollection.
 */
package com.zalviren.tree.visitor;

import java.util.List;
import java.util.stream.Collectors;

/** A node tree element holding a collection of child nodes. */
public final class CollectionNode implements Node2 {
    private final List<Node2> nodes;

    public CollectionNode(List<Node2> nodes) {
        this.nodes = nodes;
    }

    @Override
    public final <T, A> T accept(NodeVisitor<T, A> visitor, A argument) {
        return visitor.visitCollection(this.nodes, argument);
    }

    @Override
    public final String toString() {
        // Children a and b print as "(collection of a, b)"; an empty list prints "(collection of
        // )".
        return nodes.stream().map(Object::toString)
                .collect(Collectors.joining(", ", "(collection of ", ")"));
    }
}
