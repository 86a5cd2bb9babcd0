package com.zalviren.tree.visitor;

/**
 * Indicates that an attribute matches any value or any non-null value.
 */
public final class AnyValueNode implements Node2 {
    private final boolean nullable;

    private AnyValueNode(final boolean nullable) {
        this.nullable = nullable;
    }

    /** Matches any value, but unlike 'any', excludes NULL. */
    public static AnyValueNode anyNonNull() {
        return new AnyValueNode(false);
    }

    /** Matches any value, including NULL (null object reference). */
    public static AnyValueNode any() {
        return new AnyValueNode(true);
    }

    /** Passes the nullable flag to the visitor. */
    @Override
    public <T, A> T accept(final NodeVisitor<T, A> visitor, final A arg) {
        // The visitor sees only the flag: true for any value, false for any non-null value.
        return visitor.visitBoolean(this.nullable, arg);
    }

    @Override
    public String toString() {
        if (this.nullable) {
            return "(any)";
        } else {
            return "(any non-null)";
        }
    }
}
