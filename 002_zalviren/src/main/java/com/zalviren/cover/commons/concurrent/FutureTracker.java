package com.zalviren.cover.commons.concurrent;

import com.zalviren.symbolic.engine.model.patterns.Visitable;
import com.zalviren.symbolic.engine.model.patterns.Visitor;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * FutureTracker tracks a collection of {@link Future} objects. It has helpers to wait for the completion of a
 * {@link Future} and remove it from the collection, and to cancel (interrupt) a {@link Future}. It has an error
 * handler to deal with interrupts and execution exceptions.
 */
public class FutureTracker implements Visitable {

    private BiConsumer<String, Exception> errorHandler;
    private Object lock;
    private Collection<Future<?>> futures;
    private final String name;

    /**
     * Waits for the given future to complete, then removes it from the tracked futures.
     */
    private Void awaitAndRemove(final Future<?> future, final WaitMarker marker) {
        try {
            future.get();
        } catch (final InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            final BiConsumer<String, Exception> handler = errorHandler;
            handler.accept(name, e);
            return null;
        }
        // Removal happens under lock and only after get has returned, so a future leaves the
        // collection only once it has completed.
        synchronized (lock) {
            futures.remove(future);
        }
        return null;
    }

    private static Object cancelFuture(final Future<?> future) {
        // Passing true interrupts the thread already running the task instead of only preventing a
        // queued task from starting.
        return future.cancel(true);
    }

    /**
     * Only the name is set here; apply and toString read nothing else.
     */
    public FutureTracker(String name) {
        this.name = name;
    }

    @Override
    public <T, A> T apply(Visitor<T, A> function, A message) {
        // Visitors see this tracker only as its name, passed to visitAny together with the
        // caller's message.
        return function.visitAny(this.name, message);
    }

    @Override
    public String toString() {
        // Renders as "(any <name>)", e.g. a tracker named jobs prints "(any jobs)".
        return new StringBuilder()
                .append("(any ")
                .append(name)
                .append(")")
                .toString();
    }

    static final class WaitMarker {}
}
