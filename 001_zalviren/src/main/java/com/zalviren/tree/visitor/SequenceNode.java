package com.zalviren.tree.visitor;

import java.util.List;

/**
 * A node tree element holding an ordered sequence of child nodes, e.g. the elements of an array.
 */
public final class SequenceNode implements Node2 {
    private final List<Node2> children;

    public SequenceNode(List<Node2> children) {
        this.children = children;
    }

    @Override
    public <T, A> T accept(NodeVisitor<T, A> visitor, A arg) {
        // Children are visited as a sequence; this node adds nothing else to the visit.
        return visitor.visitSequence(children, arg);
    }

    @Override
    public String toString() {
        return children.toString();
    }
}
