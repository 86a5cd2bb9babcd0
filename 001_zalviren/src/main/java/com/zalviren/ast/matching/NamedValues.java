package com.zalviren.ast.matching;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Values collected during a match, kept by label where one is given.
 *
 * @param <T> Type of collected value
 */
public final class NamedValues<T> {

    final void add(final Optional<String> key, final T value) {
        // A repeated label overwrites the earlier value, in first-insertion order. Unlabelled
        // values are appended in order.
        if (key.isPresent()) {
            byName.put(key.get(), value);
            return;
        }
        unnamed.add(value);
    }
    private final Map<String, T> byName =
        new LinkedHashMap<String, T>();
    private final List<T> unnamed = new ArrayList<T>();
}
