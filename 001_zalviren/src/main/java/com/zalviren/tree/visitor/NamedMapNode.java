/*
 * Holds a name and keyed child nodes, passing both to NodeVisitor.visitMap.
 */
package com.zalviren.tree.visitor;

import java.util.Map;
import java.util.stream.Collectors;

/** A named node tree element holding child nodes by key. */
public final class NamedMapNode implements Node2 {
    private final Map<String, Node2> children;
    private final String name;

    public NamedMapNode(String name, Map<String, Node2> children) {
        this.name = name;
        this.children = children;
    }

    @Override
    public final <T, A> T accept(NodeVisitor<T, A> visitor, A argument) {
        return visitor.visitMap(this.name, children, argument);
    }

    @Override
    public final String toString() {
        // The name is left out; entries print in map iteration order, e.g. {x : 1; y : 2}, and an
        // empty map as {}.
        return children.entrySet().stream()
                .map(e -> e.getKey() + " : " + e.getValue())
                .collect(Collectors.joining("; ", "{", "}"));
    }
}
