/*
 * Produces the prompt part that describes the classes the code under test depends on. It collects
 * dependency signatures for the class and groups them by outermost class. It then drops the group
 * of the class under test itself, since ClassSourcePrompt already sends that class's full source.
 * One stub is generated per remaining class, and the stubs are joined with newlines.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.remote_ai.client.prompt.DependencyCollector;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;
import com.zalviren.cover.remote_ai.client.prompt.StubGenerator;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class RelatedClassesPrompt implements MethodInvoker.Result {
    private final String relatedClasses;

    public RelatedClassesPrompt(MethodGroup group, ClassInfoIndex classInfoIndex, SourceIndex sourceIndex) {
        final Set<MethodSignature> dependencies =
                new DependencyCollector(classInfoIndex, ClassName.fromQualifiedName(group.getClassName()))
                        .getDependencies();
        // Grouping by outermost class puts nested classes into their top-level class's group. For
        // example, signatures of Outer$Inner and of Outer both fall under Outer, so each top-level
        // class gets exactly one stub.
        final Map<ClassName, Set<MethodSignature>> groupedDependencies =
                CollectionUtils.groupBy(
                        d -> ClassName.fromQualifiedName(d.getClassName()).getOutermostClassName(),
                        dependencies);
        final StubGenerator stubGenerator = new StubGenerator(classInfoIndex, sourceIndex);
        this.relatedClasses =
                groupedDependencies.entrySet()
                        .stream()
                        .filter(n ->
                                !n.getKey().getBinaryClassName().equals(
                                        ClassName.fromQualifiedName(group.getClassName())
                                                .getOutermostClassName().getBinaryClassName()))
                        .map(s -> stubGenerator.generateStub(s.getKey(), s.getValue()))
                        .collect(Collectors.joining("\n"));
    }

    @Override
    public String toString() {
        return this.relatedClasses;
    }
}
