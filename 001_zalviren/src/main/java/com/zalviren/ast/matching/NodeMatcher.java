package com.zalviren.ast.matching;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A matcher of patterns in the abstract syntax tree.
 *
 * A matcher can test whether an arbitrary node matches the search criteria
 * and collect the matched parts including named expressions of interest.
 *
 * @param <T> the declared type of nodes that this matcher is applicable to
 */
public abstract class NodeMatcher<T extends ASTNode> {

    /**
     * A matcher of a single node.
     *
     * @param node  node to examine
     * @return {@code true} iff all predicates hold for the node and {@link #accepts} accepts it
     */
    public final boolean matches(
            T node) {
        // Predicates run in the order they were added and stop at the first failure. accepts is
        // called only if all of them hold, and with no predicates accepts alone decides.
        boolean res =
            predicates.stream().allMatch(p -> p.test(node)) && accepts(node);
        // A failed match leaves any earlier matched node in place; only reset clears it.
        if(res)
            matched = Optional.of(node);
        return res;
    }

    /**
     * Returns a matcher that tests given predicate.
     *
     * @param predicate  the test to apply to a node
     * @return  a matcher that only accepts the nodes for which the test predicate returns {@code true}
     */
    public final NodeMatcher<T> where(
            Predicate<T> predicate) {
        // Mutates and returns this matcher, not a copy, so chained calls all add to the same
        // instance.
        predicates.add(predicate);
        return this;
    }

    /**
     * Tests if this matcher accepts a given node.
     *
     * Subclasses need to implement this method.
     *
     * @param node  the node to examine
     * @return if the node matches the matcher criteria
     */
    protected abstract boolean accepts(
            T node);

    /**
     * Tests if a object matches a given matcher.
     *
     * @param matcher  a matcher to test against
     * @param value  the object to match
     * @return  {@code true} iff {@code value} is of a type the matcher handles and the matcher matches it
     */
    static <T extends ASTNode, U> boolean matchesObject(
            NodeMatcher<T> matcher,
            U value) {
        try {
            // A value that is not an ASTNode, or a ClassCastException raised inside predicates or
            // accepts, counts as no match.
            return ((NodeMatcher) matcher).matches((ASTNode) value);
        } catch(ClassCastException e) {
            return false;
        }
    }

    protected Optional<T> getMatched() {
        return matched;
    }

    final void collect(
             MatchResult collector) {
        // Adds this matcher's node under its label, then collects from the children depth-first.
        matched.ifPresent(node -> collector.addValue(label, node));
        children.forEach(nested -> nested.collect(collector));
    }

    final void reset() {
        matched = Optional.empty();
        // Resets the whole matcher tree recursively.
        children.forEach(NodeMatcher::reset);
    }
    private Optional<String> label = Optional.empty();
    private Optional<T> matched = Optional.empty();
    private final List<Predicate<T>> predicates = new ArrayList<>();
    protected final List<NodeMatcher<ASTNode>> children =
        new ArrayList<>();

    static final class AnyNodeMatcher<T extends ASTNode>
        extends NodeMatcher<T> {

        @java.lang.Override
        protected final boolean accepts(final T node) {
            return true;
        }
        private AnyNodeMatcher() { }
    }

    /**
     * Returns a matcher that accepts nodes of a given type.
     *
     * @param <U> type of nodes to match
     * @param desired  the desired type of matched nodes
     * @return a matcher that accepts nodes of desired type
     */
    public static <U extends ASTNode> NodeMatcher<U> ofType(Class<U> desired) {
        // Accepts any node, so the type check rests entirely on the isInstance predicate.
        return new AnyNodeMatcher<U>().where(node -> desired.isInstance(node));
    }
}
