package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * An {@link AssertionStrategy} that generates assertions for {@link Iterable}s. At present, we
 * support {@link Iterable} types that have a {@code List<T> toList()} method.
 */
public class IterableStrategy implements AssertionStrategy {

    private final AssertionContext context;

    public IterableStrategy(AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {

        // A null object is not an Iterable, so it is rejected here. This is what makes the later
        // non-null assertion hold.
        if (!(task.getObject() instanceof Iterable)) { return GenerationDecision.reject(); }

        // do not handle List because it has a better technique
        if (task.getObject() instanceof List) { return GenerationDecision.reject(); }

        // task must have a value
        assert task.getObject() != null : "task must have a non-null value";

        // try to extract a list but only for the `toList` method
        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);

        // Extractors are tried in order and the first non-null pair wins. Adding another
        // extraction technique means adding another function to this stream.
        Pair<List<?>, Step> pair = Stream
            .<BiFunction<GenerationTask, AssertionContext, Pair<List<?>, Step>>>of(
                (t, h) -> tryListMethod(t, builder)
            )
            .map(f -> f.apply(task, context))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);

        // cannot explore on this
        if (pair == null) { return GenerationDecision.reject(); }

        // push to the object to visited cycles
        context.addAccess(task);

        // replace the value with pair.first
        // replace the task type with the type of pair.second
        GenerationTask task1 = task.copy()
            .withTarget(pair.first, pair.second.getType(), pair.second)
            .addAccess(ObjectVisitInfo.ofData(task.getObject()));

        // The resulting list is explored in place of the original object.
        return GenerationDecision.acceptWithExplorations(builder.buildBlock(),
            Collections.singletonList(task1));
    }

    /**
     * Returns null whenever no usable toList result can be obtained.
     */
    @Nullable
    private static Pair<List<?>, Step> tryListMethod(GenerationTask task, TestTirBuilder builder) {
        try {
            // getMethod finds only public methods, including inherited ones.
            Method method = task.getType().toRuntimeType().getRawClass().getMethod("toList");
            Environment blockInfo = Environment.create(task.getType().toRuntimeType(), method, new Bound[0]);
            Bound t = blockInfo.getDefiningType().resolveType(method.getGenericReturnType());
            // the method must return a list
            if (!List.class.isAssignableFrom(t.getRawClass())) { return null; }
            // The method is invoked on the real object for its value, and the step below mirrors
            // the same call in the generated test.
            List<?> list = (List<?>) method.invoke(task.getObject());
            Step step = builder.invokeInstance(ArgumentFlags.fromTypeToken(blockInfo), task.getVariable());
            return Pair.of(list, step);
        } catch (NoSuchMethodException
            | IllegalAccessException
            | InvocationTargetException
            | RuntimeException ignored) {
            // Any failure means no pair, including exceptions thrown by toList itself, which
            // arrive wrapped in InvocationTargetException.
            return null;
        }
    }
}
