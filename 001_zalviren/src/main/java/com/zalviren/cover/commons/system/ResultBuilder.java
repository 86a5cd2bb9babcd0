/*
 * Collects bean references in two public mutable lists that callers append to, then freezes them
 * into a MockitoAttribute. build copies both lists with ImmutableList.copyOf, so items added to
 * the builder afterwards do not change an attribute already built. A null element in either list
 * makes that copy throw.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.tir.BeanReference;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class ResultBuilder {

    public final List<BeanReference> issues;
    public final List<BeanReference> otherIssues;

    public ResultBuilder() {
        issues = new ArrayList<>();
        otherIssues = new ArrayList<>();
    }

    public MockitoAttribute build() {
        return new MockitoAttribute(ImmutableList.copyOf(issues), ImmutableList.copyOf(otherIssues));
    }

    /**
     * Helper class with static methods that yield no throwable.
     *
     * @param <E> the type of throwable this helper is parameterised with.
     */
    public static final class SneakyThrower<E extends Throwable> {
        @SuppressWarnings("unchecked")
        private static Throwable runSneaky(Runnable runnable) {
            // Runs the task on the caller's thread and returns null once it completes. Any
            // exception it throws passes straight through.
            runnable.run();
            return null;
        }

        @SuppressWarnings("unchecked")
        private static Throwable noThrowable() {
            return null;
        }
    }
}
