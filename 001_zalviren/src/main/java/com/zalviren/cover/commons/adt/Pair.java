package com.zalviren.cover.commons.adt;

import java.util.Objects;

/**
 * Pair is a minimal immutable tuple consisting of two components of
 * (possibly) different classes.
 *
 * <p>Pair has no particular semantics. It is just a container for two
 * items.
 * <p>For an example of its possible use consider a string and
 * a position inside the string:
 * <ul>
 * <li>{@code Pair<String, Integer> position = Pair.of("abc", 1);}</li>
 * <li>{@code Integer second = position.second;}</li>
 * <li>{@code String first = position.first;}</li>
 * </ul>
 *
 * <p>Note that if you find yourself in need to return
 * multiple values from a function then defining a specific container class
 * for the required data might be a better choice.
 *
 * @param <T1> First component type.
 * @param <T2> Second component type.
 */
public final class Pair<T1, T2> {
    /**
     * An item of type {@code T1}.
     */
    public final T1 first;
    /**
     * An item of type {@code T2}.
     */
    public final T2 second;

    /**
     * Creates a pair containing the given components {@code first} and
     * {@code second}.
     *
     * @param first  A component of type {@code T1}.
     * @param second A component of type {@code T2}.
     */
    public Pair(final T1 first,
                final T2 second) {
        // Null is accepted for either component. Only the references are fixed; the objects they
        // point to can still change.
        this.first = first;
        this.second = second;
    }

    @Override
    public int hashCode() {
        // Null components are allowed. The hash agrees with equals, which also compares both
        // components with Objects.equals.
        return Objects.hash(first, second);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Pair) {
            // The cast is unchecked because type arguments are erased. A Pair<String, Integer>
            // therefore equals a Pair<Object, Object> that holds equal components.
            final Pair<T1, T2> other = (Pair<T1, T2>) obj;
            return Objects.equals(first, other.first)
                    && Objects.equals(second, other.second);
        }
        return false;
    }

    @Override
    public String toString() {
        // Null components print as "null", so Pair.of("abc", null) gives "(abc, null)".
        return String.format("(%s, %s)", first, second);
    }

    /**
     * Returns the first component, {@link #first}.
     */
    public T1 getFirst() {
        return first;
    }

    /**
     * Returns the second component, {@link #second}.
     */
    public T2 getSecond() {
        return second;
    }

    /**
     * Returns a pair containing the given components {@code first} and
     * {@code second}.
     *
     * @param first  A component of type {@code T1}.
     * @param second A component of type {@code T2}.
     */
    public static <T1, T2> Pair<T1, T2> of(final T1 first,
                                           final T2 second) {
        return new Pair<T1, T2>(first, second);
    }
}
