package com.zalviren.cover.events;

import com.zalviren.combiner.progress.ProgressUpdate;

/**
 * Listener for test generation, combining {@link EventListener} and {@link MethodListener}.
 */
public interface TestGenerationListener extends EventListener, MethodListener {
    /**
     * Empty defaults let an implementation override only the events it needs.
     */
    default void onRunFinished() {

    }

    default void onItem(ProgressUpdate progressUpdate) {

    }
}
