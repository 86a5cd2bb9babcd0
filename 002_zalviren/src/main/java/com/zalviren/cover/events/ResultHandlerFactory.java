package com.zalviren.cover.events;

import com.zalviren.cover.combination.Task2;
import com.zalviren.cover.source.SourceFile;

import java.util.List;

/**
 * creates a {@link Task2} for the given source files
 *
 */
@FunctionalInterface
public interface ResultHandlerFactory {
    /**
     * Called once for each batch of source files; GenerationRunner runs the returned task
     * immediately.
     */
    Task2 factory(List<SourceFile> input);
}
