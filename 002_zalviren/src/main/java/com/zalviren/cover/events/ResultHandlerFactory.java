package com.zalviren.cover.events;

import com.zalviren.cover.combination.Task;
import com.zalviren.cover.source.SourceFile;

import java.util.List;

/**
 * creates a {@link Task} for the given source files
 *
 */
@FunctionalInterface
public interface ResultHandlerFactory {
    /**
     * Called once for each batch of source files; GenerationRunner runs the returned task
     * immediately.
     */
    Task factory(List<SourceFile> input);
}
