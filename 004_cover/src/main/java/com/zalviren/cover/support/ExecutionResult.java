package com.zalviren.cover.support;

import com.zalviren.combiner.model.TestInfo;
import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Result of executing a test.
 */
public class ExecutionResult {
    private final String name;
    private final String className;
    private final TestInfo info;
    private final String signature;
    /**
     * This is null until setError is called. It is the only mutable field.
     */
    private Throwable error;

    /**
     * Elements are paired by position. Sizes are checked first, so j.next() cannot run out. Two
     * empty lists give an empty result.
     */
    public static <T, U> List<Pair<T, U>> zip(List<T> fields, List<U> values) {
        if (fields.size() != values.size()) {
            throw new IllegalArgumentException(
                "The lists must be the same size to zip them.");
        }
        List<Pair<T, U>> pairs = new ArrayList<>();
        Iterator<T> i = fields.listIterator();
        Iterator<U> j = values.listIterator();
        while (i.hasNext()) {
            pairs.add(new Pair<>(i.next(), j.next()));
        }
        return pairs;
    }

    public ExecutionResult(String signature, String name, String className, TestInfo info) {
        this.signature = signature;
        this.name = name;
        this.className = className;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public TestInfo getInfo() {
        return info;
    }

    public String getClassName() {
        return className;
    }


    public String getSignature() {
        return signature;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
