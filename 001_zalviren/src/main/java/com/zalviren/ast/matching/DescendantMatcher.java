package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Matches a subtree.
 *
 * Accepts nodes matched by the first matcher whose related nodes, along the axis,
 * satisfy the second matcher.
 *
 * @param <T> Type of node to filter
 * @param <U> Type of node to match
 */
public final class DescendantMatcher<
    T extends ASTNode, 
    U extends ASTNode>
    extends BinaryNodeMatcher<T, U, T> {

    private Axis axis;

    @java.lang.Override
    protected final boolean accepts(final T node) {
        // The first matcher must match. The axis is then walked from the node it matched, or from
        // this node if none was recorded.
        if (!first().matches(node)) {
            return false;
        }
        Supplier<ASTNode> root =
            () -> first().getMatched().orElse(node);
        Supplier<Predicate<ASTNode>> nodePredicate =
            () -> n -> matchesObject(second(), n);
        switch (axis) {
        case ANY_CHILD:
            return ModelAttribute2.childNodes(root.get()).anyMatch(nodePredicate.get());
        case ANY_DESCENDANT:
            // skip(1) drops the root itself, so only proper descendants are tested.
            return ModelAttribute2.selfAndDescendants(root.get())
                   .skip(1).anyMatch(nodePredicate.get());
        case NO_DESCENDANT:
            // True when no proper descendant matches, which includes a node with no children.
            return ModelAttribute2.selfAndDescendants(root.get())
                   .skip(1).noneMatch(nodePredicate.get());
        case ADJACENT_SIBLINGS:
            // Uses the node, not the root. Siblings up to the node are dropped and the node is
            // skipped, so only the next sibling is tested; with no next sibling the result is
            // false.
            Stream<ASTNode> stream = ModelAttribute2.childNodes(node.getParent());
            return ((StreamFilter.skipUntil(sib -> sib != node, stream))
                   .skip(1)).findFirst()
                   .map(s -> second().matches((U) s))
                   .orElse(Boolean.FALSE);
        default:
            throw new java.lang.IllegalArgumentException();
        }
    }

    enum Axis {
        /**
         * Any direct child.
         */
        ANY_CHILD,
        /**
         * Any node in the subtree.
         */
        ANY_DESCENDANT,
        /**
         * No node in the subtree.
         */
        NO_DESCENDANT,
        /**
         * The next sibling.
         */
        ADJACENT_SIBLINGS
    }
}
