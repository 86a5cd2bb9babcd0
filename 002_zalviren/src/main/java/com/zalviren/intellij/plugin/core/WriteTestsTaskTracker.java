/*
 * Counts write-tests tasks in progress and forwards each start and finish to the registered
 * listeners.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.intellij.plugin.listeners.LifecycleCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WriteTestsTaskTracker implements LifecycleCallbacks {
    private final AtomicInteger activeTaskCount = new AtomicInteger(0);
    private final List<LifecycleCallbacks> listeners = new ArrayList<>();

    @Override
    public void start() {
        activeTaskCount.incrementAndGet();
        listeners.forEach(LifecycleCallbacks::start);
    }

    @Override
    public void finish() {
        activeTaskCount.decrementAndGet();
        listeners.forEach(LifecycleCallbacks::finish);
    }

    public boolean isRunning() {
        // True while more starts than finishes have been seen, so every start must be paired with
        // a finish before this returns false again.
        if (activeTaskCount.get() > 0) {
            return true;
        }
        return false;
    }
}
