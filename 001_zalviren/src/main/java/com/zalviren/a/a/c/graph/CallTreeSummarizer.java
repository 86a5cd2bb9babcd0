package com.zalviren.a.a.c.graph;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.provenance.ProvenanceAnalyzer;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Estimates the return values that an EffectCallTree can create
 */
public final class CallTreeSummarizer {
    /**
     * The values from each of the methods called recursively by this one.
     */
    private final Map<MethodCall, ProvenanceValue> summaries =
            new LinkedHashMap<>();

    private AbstractValueGenerator createGenerator(Budget environment) {
        // Collectors.toMap throws IllegalStateException if two calls give equal provenances.
        return new AbstractValueGenerator(summaries.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().asProvenance(),
                        Map.Entry::getValue)),
                environment);
    }

    /**
     * Builds a call tree summary of an entire effect call tree.
     *
     * @return A generator that knows the summarized return values of the
     * calls in the tree.
     */
    public static AbstractValueGenerator summarize(EffectCallTree calls,
            ProvenanceAnalyzer analyzer) {
        CallTreeSummarizer result = new CallTreeSummarizer();
        result.summarizeNode(calls.getRoot(), calls, analyzer);

        // The returned generator is seeded with the summaries of every call in the tree.
        return result.createGenerator(analyzer.getContext());
    }

    /**
     * Adds to the summarization all of the values that can be returned by a
     * call to
     * {@code topNode}, after summarizing its children.
     *
     * @param topNode The node to make a summary about.
     * @param calls The call tree to build a summary for.
     * @param analyzer Method analyzer for finding the effects of methods.
     */
    private void summarizeNode(MethodCall topNode, EffectCallTree calls,
            ProvenanceAnalyzer analyzer) {
        // Children are summarized first, so their summaries exist when this node's return value is
        // resolved.
        calls.getChildren(topNode)
                .forEach(c -> summarizeNode(c, calls, analyzer));

        final ProvenanceValue maybeExpression =
                analyzer.getReturnValue(topNode.signature);
        // A call without a known return value gets no summary. References to it are evaluated
        // instead of looked up.
        if (maybeExpression == null) {
            // No return value is known for this method
            return;
        }

        // Replaces the callee's parameters with this call's actual arguments.
        AbstractValueGenerator rootMethodEffects =
                new AbstractValueGenerator(topNode.arguments,
                        analyzer.getContext());
        final ProvenanceValue pendingValue =
                rootMethodEffects.expandValue(maybeExpression,
                        -1);
        final Set<Provenance> sources = pendingValue.provenances;
        // Resolve the sources against the summaries built so far
        AbstractValueGenerator effectKnowledge =
                createGenerator(analyzer.getContext());
        // A source matching a child call's provenance is replaced by that call's summary. Other
        // sources are evaluated.
        Set<Provenance> reducedValues =
                sources.stream()
                        .flatMap(v -> effectKnowledge.valuesOf(v, -1).stream())
                        // Drop null constants
                        .filter((Provenance e) ->
                                !(e instanceof ConstantExpression && ((ConstantExpression)e).value == null))
                        .collect(CollectorUtils.toSet());
        // The double-word flag comes from the method's own return value, not from the resolved
        // values.
        ProvenanceValue result =
                new ProvenanceValue(pendingValue.doubleWord, reducedValues);
        // We now have a summary for the current method. Add that to our
        // list of summaries.
        this.summaries.put(topNode, result);
    }

    @Override
    public final String toString() {
        return this.summaries.entrySet().stream()
                .map(e -> String.format("%s returns %s", e.getKey(), e.getValue()))
                .collect(Collectors.joining("\n"));
    }
}
