/*
 * A leaf that passes its single, possibly null value to NodeVisitor.visitObject.
 */
package com.zalviren.tree.visitor;

import java.util.Objects;

/**
 * A node tree leaf encapsulating a simple object value.
 */
public class ObjectNode implements Node2 {
    private final Object value;

    public ObjectNode(Object value) {
        this.value = value;
    }

    @Override
    public final <T, A> T accept(NodeVisitor<T, A> visitor, A argument) {
        return visitor.visitObject(this.value, argument);
    }

    public final Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null" instead of throwing.
        return Objects.toString(value);
    }
}
