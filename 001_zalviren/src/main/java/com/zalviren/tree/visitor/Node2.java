package com.zalviren.tree.visitor;

/**
 * Representation of a node that accepts a {@link NodeVisitor}.
 *
 */
public interface Node2 {
    /**
     * Accepts a visitor and returns a value.
     *
     * @param visitor a visitor to handle this node
     * @param arg extra argument to supply to the visitor
     * @param <T> return Type
     * @param <A> argument Type
     * @return result from the visit
     */
    <T, A> T accept(NodeVisitor<T, A> visitor, A arg);
}
