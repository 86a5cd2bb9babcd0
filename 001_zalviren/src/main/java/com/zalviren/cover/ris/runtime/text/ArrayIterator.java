package com.zalviren.cover.ris.runtime.text;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * A very simple iterator which iterates over an array.
 *
 * @param <T>
 *            The type of values that will be iterated over.
 */
public final class ArrayIterator<T> implements Iterator<T> {
    /**
     * Yields array[0] to array[size - 1]. With size 0, last is -1 and hasNext is false straight
     * away.
     */
    private T[] array;
    private int last;
    private int index;

    public ArrayIterator(T[] array, int size) {
        this.array = array;
        this.last = size - 1;
        this.index = 0;
    }

    @Override
    public final boolean hasNext() {
        if (index <= last) {
            return true;
        }
        return false;
    }

    @Override
    public final T next() {
        // Next does not check hasNext, so calling it past the end reads beyond size.
        T value = array[index];
        index++;
        return value;
    }

    @Override
    public final void remove() {
    }

    @Override
    public final void forEachRemaining(Consumer<? super T> action) {
    }
}
