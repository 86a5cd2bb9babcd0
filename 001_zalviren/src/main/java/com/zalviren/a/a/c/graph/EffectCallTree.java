package com.zalviren.a.a.c.graph;

import com.zalviren.provenance.ProvenanceAnalyzer;
import com.zalviren.symbolic.constraints.MethodCallConstraint;
import com.zalviren.analysis.symbolic.constraints.provenance.ArgumentList;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents the tree of the calls to methods that are made during a method
 * (and all of the resulting calls down the call-tree).
 */
public class EffectCallTree {

    /**
     * Keys are parent calls and values are the calls they make; a call is only ever attached
     * beneath the node that was being expanded.
     */
    private final MultiMap<MethodCall, MethodCall> children = new MultiMap<>();
    private final MethodCall root;

    private EffectCallTree(MethodCall root) {
        this.root = root;
    }

    public final MethodCall getRoot() {
        return this.root;
    }

    /**
     * @return The root together with the keys of the child map
     */
    public final Set<MethodCall> getAllNodes() {
        Set<MethodCall> result = new LinkedHashSet<>();
        result.add(root);
        // Insertion order puts the root first, then parents in the order they first received a
        // child.
        result.addAll(this.children.asMap().keySet());
        return result;
    }

    /**  Returns the children of the given node.
     */
    public final List<MethodCall> getChildren(MethodCall node) {
        return children.getOrEmpty(node);
    }

    @Override
    public String toString() {
        return String.join("\n", this.describeTree(root));
    }

    /**
     * @return A list of the string descriptions of the lines describing the
     * given call tree.
     * The first line describes the node itself, followed by the indented
     * lines of its children.
     */
    private List<String> describeTree(MethodCall node) {
        // Each nesting level adds one "  | " prefix, so a grandchild's line starts with "  |   |
        // ".
        return Stream.concat(Stream.of(node.toString()),
                children.get(node).stream()
                        .flatMap(n -> describeTree(n).stream())
                        .map(s -> "  | " + s)).collect(Collectors.toList());
    }

    /**
     * Builds a tree of all the calls that the given top node and its children
     * call in turn.
     * The tree is limited to three levels below the root, to avoid excessive
     * run time.
     *
     * @param root The top-level method to build the tree for.
     * @param analyzer A method analyzer for finding the effects of methods.
     * @return An EffectCallTree representing {@code root}
     */
    public static EffectCallTree build(MethodCall root,
            ProvenanceAnalyzer analyzer) {
        EffectCallTree tree = new EffectCallTree(root);

        // Pairs of (level, node)
        Queue<Pair<Integer, MethodCall>> agenda =
                new ArrayDeque<>(Collections.singleton(Pair.of(0, root)));
        // Calls already queued for expansion
        Set<MethodCall> queued = new LinkedHashSet<>();

        // The agenda starts with the root, so the first poll never returns null.
        do {
            Pair<Integer, MethodCall> activePair = agenda.poll();
            MethodCall active = activePair.second;
            // Charged for every polled node, including nodes past the depth limit whose children
            // are not collected.
            analyzer.getContext().consume();

            // Seeds ParamProvenance(i) with this call's i-th argument, so the callee's effects are
            // expressed in terms of the actual arguments of this call.
            final AbstractValueGenerator generator =
                    new AbstractValueGenerator(active.arguments,
                            analyzer.getContext());

            // if depth is too great don't bother counting children
            int level = activePair.first + 1;
            // The root is level 0 and its calls are queued at level 1. A node polled at level 3
            // would give level 4, so the tree holds at most three levels below the root.
            if (level > 3)
                continue;

            // Only method-call effects are kept. One effect can expand into several calls, one per
            // combination of abstract argument values.
            for (MethodCall c : analyzer.getEffects(active.signature).stream()
                    .filter(MethodCallConstraint.class::isInstance)
                    .flatMap(e -> generator.accept(e).stream())
                    .map(effect -> {
                        assert effect instanceof MethodCallConstraint :
                                "expected EffectMethodCall, but got " + effect;
                        MethodCallConstraint methodCall =
                                (MethodCallConstraint)effect;
                        // A non-static call whose receiver is an ArgumentList is retargeted to
                        // that list's method. The list's arguments go first, followed by all the
                        // original arguments, including the receiver. For example, receiver AL(m,
                        // [a, b]) with arguments [AL, x] gives MethodCall(m, [a, b, AL, x]).
                        if (!methodCall.isStatic &&
                                methodCall.arguments.get(0) instanceof
                                        ArgumentList) {
                            ArgumentList argumentList =
                                    (ArgumentList) methodCall.arguments.get(0);
                            ArrayList<Provenance> newArguments =
                                                    new ArrayList<>(argumentList.arguments);
                            newArguments.addAll(methodCall.arguments);
                            return new MethodCall(argumentList.method,
                                                                newArguments);
                        } else {
                            return new MethodCall(methodCall.method,
                                                    methodCall.arguments);
                        }
                    })
                    .collect(Collectors.toList())) {
                // A call that is already queued or has children is not attached again, so its
                // subtree is expanded only once. A direct self-call is never its own child.
                if (!tree.children.containsKey(c) && !active.equals(c) && queued.add(c)) {
                    tree.children.put(active, c);
                    agenda.add(Pair.of(level, c));
                }
            }
        }
        while (!agenda.isEmpty());

        return tree;
    }
}
