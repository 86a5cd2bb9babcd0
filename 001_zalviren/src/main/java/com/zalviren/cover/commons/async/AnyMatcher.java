/*
 * A tree node for a named wildcard: accept hands the stored name to the visitor, and toString
 * shows it in parentheses.
 */
package com.zalviren.cover.commons.async;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.tree.visitor.NodeVisitor;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * A node printed as {@code (any name)} that hands its name to visitors.
 */
public class AnyMatcher implements Node2 {

    private BiConsumer<String, Exception> errorHandler;
    private Object lock;
    private Collection<Future<?>> futures;
    private final String name;

    private Void awaitFuture(Future<?> future, NamedHolder holder) {
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            errorHandler.accept(holder.name, e);
        }
        synchronized (lock) {
            futures.remove(future);
        }
        return null;
    }

    private static Object cancelFuture(Future<?> future) {
        return future.cancel(true);
    }

    public AnyMatcher(String name) {
        this.name = name;
    }

    @Override
    public <T, A> T accept(NodeVisitor<T, A> visitor, A arg) {
        // Double dispatch: the visitor chooses the result type T and what a name means, and arg is
        // passed through untouched.
        return visitor.visitName(name, arg);
    }

    @Override
    public String toString() {
        // For a name of foo this yields (any foo); a null name gives (any null), because
        // StringBuilder.append writes null as that text.
        return new StringBuilder().append("(any ").append(this.name).append(")").toString();
    }

    static final class NamedHolder {
        public String name;
    }
}
