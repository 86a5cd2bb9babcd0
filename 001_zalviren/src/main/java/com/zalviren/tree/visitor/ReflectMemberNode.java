package com.zalviren.tree.visitor;

import com.zalviren.cover.commons.reflect.FieldReference;

/**
 * Wraps a FieldReference so it can be visited as a Node2 through visitReflectMember.
 */
public final class ReflectMemberNode implements Node2 {
    private final FieldReference reflector;

    public ReflectMemberNode(FieldReference reflector) {
        this.reflector = reflector;
    }

    @Override
    public <T, A> T accept(NodeVisitor<T, A> visitor, A arg) {
        return visitor.visitReflectMember(reflector, arg);
    }

    @Override
    public String toString() {
        return String.valueOf(reflector);
    }
}
