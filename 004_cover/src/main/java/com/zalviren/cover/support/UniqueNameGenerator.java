package com.zalviren.cover.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class UniqueNameGenerator {

    /**
     * A null argument is never an instance, so it gives Optional.empty().
     */
    public static <S, T> Optional<T> castIfInstance(S o, Class<T> clazz) {
        if (clazz.isInstance(o)) {
            return Optional.of(clazz.cast(o));
        }
        return Optional.empty();
    }

    public static <S, T> Function<S, Optional<T>> castFunction(Class<T> clazz) {
        return o -> castIfInstance(o, clazz);
    }

    /**
     * An empty Optional gives an empty stream, and a present one gives a stream of one element.
     */
    public static <T> Stream<T> optionalToStream(Optional<T> optional) {
       return optional
               .map(Stream::of)
                .orElseGet(Stream::empty);
    }


    private Map<String, Integer> counts = new HashMap<>();
    private Set<String> reserved = new HashSet<>();

    private static String suffixed(String original, Integer count) {
        if (count == null) {
            return original;
        } else {
            return original + count.toString();
        }
    }

    private static Integer nextCount(Integer count) {
        if (count == null) {
            return 1;
        } else {
            return count + 1;
        }
    }

    /**
     * Returns a unique name.
     * @param original basic name
     * @return unique name, identical to the original string if it is unique
     */
    public String uniqueName(String original) {
        // counts maps a name to the next suffix to try. For example, three calls with "x" return
        // "x", "x1", "x2". If "x" was reserved first, the first call returns "x1". The loop skips
        // any suffixed name that is already taken.
        Integer count = counts.getOrDefault(original, null);
        while (reserved.contains(suffixed(original, count))) {
            count = nextCount(count);
        }
        String result = suffixed(original, count);
        reserved.add(result);
        // The key is the returned name, not the original. So "x" keeps count 1, and later calls
        // re-walk from "x1".
        counts.put(result, nextCount(count));
        return result;
    }

    /**
     * Reserve a name so that {@link #uniqueName(String)} never returns it.
     * @param name name to reserve
     */
    public void reserve(String name) {
        reserved.add(name);
    }
}
