/*
 * Pairs an attribute name with a type descriptor and compares them by both. Its static helpers
 * list an AST node's children through its structural properties and walk a whole subtree in
 * preorder, which is how the matchers explore child and descendant axes.
 */
package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * A named model attribute together with its type, plus helpers for walking AST nodes.
 */
public class ModelAttribute2 {

    /**
     * Returns the non-null child nodes of the given node.
     */
    static Stream<ASTNode> childNodes(ASTNode node) {
        // Each structural property becomes one stream: list properties give their non-null
        // elements, a set single-child property gives that child, and simple-value properties give
        // nothing.
        Stream<Stream<ASTNode>> children =
            ((List<StructuralPropertyDescriptor>) node.structuralPropertiesForType()).stream()
               .map(property -> {
                    Object value = node.getStructuralProperty(property);
                    if (property.isChildListProperty()) {
                        return ((List<ASTNode>) value).stream().filter(n -> n != null);
                    }
                    if (property.isChildProperty() && value != null) {
                        return Stream.of((ASTNode) value);
                    }
                    return Stream.<ASTNode>empty();
                });
        // Concatenating in property order keeps children in the order the node type declares its
        // properties.
        return children.reduce(Stream.<ASTNode>empty(), (acc, strm) -> Stream.concat(acc, strm));
    }

    /**
     * Returns the node followed by all of its descendants.
     */
    public static Stream<ASTNode> selfAndDescendants(ASTNode node) {
        // Recursion yields a preorder walk: for A with children B and C, where B has child D, the
        // result is A, B, D, C.
        Stream<ASTNode> descendants = childNodes(node).flatMap(child -> selfAndDescendants(child));
        return Stream.concat(Stream.of(node), descendants);
    }
    private ModelAttribute2() { }
    public ModelAttribute2(final TypeDescriptor2 type, final String name) {
        this.type = type;
        this.name = name;
    }

    @java.lang.Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModelAttribute2 other = (ModelAttribute2) o;
        if (!this.type.equals(other.type) || !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @java.lang.Override
    public String toString() {
        return "ModelAttribute(name='" + this.name + "') " + this.type;
    }

    @java.lang.Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal attributes get equal hash
        // codes.
        return Objects.hash(this.type, this.name);
    }

    /**
     * The type of the attribute.
     */
    public TypeDescriptor2 type;

    /**
     * The name of the attribute.
     */
    public String name;
}
