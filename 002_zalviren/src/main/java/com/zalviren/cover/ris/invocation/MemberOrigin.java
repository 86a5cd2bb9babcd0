package com.zalviren.cover.ris.invocation;

/**
 * Identifies what created a <em>value</em> or <em>receiver</em>.
 */
public interface MemberOrigin {
    /**
     * @return true if this MemberOrigin represents the root of the family tree, i.e., when this
     * represents no actual member.
     */
    default boolean isRoot() {
        // This is an identity check against the single ROOT instance, so an equal but distinct
        // object is not a root.
        return this == NullValue.ROOT;
    }

    /**
     * @return true if the value is a direct invocation (immediate value, array or class value).
     */
    default boolean isInvocation() {
        // Only these three types, or their subclasses, count as invocations.
        return this instanceof ImmediateValue || this instanceof ArrayValue || this instanceof ClassValue;
    }

    /**
     * @return a string description of whatever created a <em>value</em> or <em>receiver</em>.
     */
    String describe();
}
