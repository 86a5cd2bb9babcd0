package com.zalviren.ast.matching;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A filter that ignores initial portion of a stream.
 */
public class StreamFilter {

    public StreamFilter(final TypeDescriptor2 root, final boolean includeRoot) {

        this.root = root;
        this.inclusive = includeRoot;
    }

    /**
     * Drops leading elements while {@code break_at} holds; the first element for which
     * it fails and every element after it are kept.
     *
     * @param break_at  predicate for the elements to drop
     * @param input  input stream
     * @param <T> Type of stream element
     * @return  new stream with the filter applied to input stream
     */
    public static <T> Stream<T> skipUntil(
            final Predicate<T> break_at,
            final Stream<T> input) {
        // The state is shared by one returned stream, so the filter is order-dependent and meant
        // for sequential use. For example, skipUntil(x -> x < 3, [1, 2, 5, 1]) yields [5, 1].
        final  StreamFilter.FilterState state =
            new StreamFilter.FilterState();
        return input.filter(
            v -> {
                if (!state.matched) {
                    if (break_at.test(v)) {
                        return false;
                    }
                    // Once set, later elements pass without testing the predicate.
                    state.matched = true;
                }
                return true;
            });
    }
    static final class FilterState {

        private FilterState() {

            this.matched = false;
        }

        /**
         * True once an element has failed the predicate.
         */
        boolean matched;
    }

    public final TypeDescriptor2 root;

    public final boolean inclusive;
}
