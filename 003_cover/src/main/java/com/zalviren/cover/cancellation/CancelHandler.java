package com.zalviren.cover.cancellation;

/**
 * It has a single abstract method, so a lambda can serve as a handler.
 */
public interface CancelHandler {
    /**
     * Signal to cancel the current task.
     */
    void cancel();
}
