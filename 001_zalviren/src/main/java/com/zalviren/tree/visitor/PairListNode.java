/*
 * Zips provenances with child nodes at construction, keeps only the pairs that have a node, and
 * hands that list to NodeVisitor.visitPairs.
 */
package com.zalviren.tree.visitor;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;

import java.util.ArrayList;
import java.util.List;

/** A node tree element holding provenance/node pairs whose node is not null. */
public final class PairListNode implements Node2 {
    private final List<Pair<Provenance, Node2>> pairs = new ArrayList<>();

    public PairListNode(List<Provenance> provenances, List<Node2> nodes) {
        CollectionUtils.zip(provenances, nodes).stream()
                .filter(
                        pair -> {
                            // Only the node side is tested, so a pair with a null provenance but a
                            // node is kept; nodes [n1, null, n3] keep the first and third pairs.
                            if (pair.second != null) return true;
                            return false;
                        })
                .forEach(this.pairs::add);
    }

    @Override
    public final <T, A> T accept(NodeVisitor<T, A> visitor, A argument) {
        // The visitor gets the internal list itself, not a copy.
        return visitor.visitPairs(this.pairs, argument);
    }

    @Override
    public final String toString() {
        return pairs.toString();
    }
}
