package com.zalviren.tree.visitor;

import java.util.Objects;

/**
 * A name with an index, e.g. an enum class with an ordinal. Identity is the name together with
 * the version, and equals and hashCode both use exactly these two fields.
 */
public final class IndexedNameNode implements Node2 {

    private final String name;
    private final int version;

    public IndexedNameNode(String name, int version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public <T, A> T accept(NodeVisitor<T, A> visitor, A argument) {
        // Visitors see this key as an indexed name, with the version as its index.
        return visitor.visitIndexedName(name, version, argument);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IndexedNameNode that = (IndexedNameNode) obj;
        return version == that.version && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        // For example, "foo{2}".
        return String.format("%s{%d}", name, version);
    }
}
