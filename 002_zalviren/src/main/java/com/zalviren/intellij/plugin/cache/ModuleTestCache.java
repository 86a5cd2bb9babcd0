/*
 * Keeps a concurrent map from module locations to member matchers, plus one executor that a
 * caller-supplied factory creates. Closing shuts the executor down and empties the map. A module's
 * location key is derived through the project module locator.
 */
package com.zalviren.intellij.plugin.cache;

import com.zalviren.matching.MemberMatcher;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Per-module cache that owns a dedicated executor.
 */
public class ModuleTestCache implements AutoCloseable {

    private static final org.slf4j.Logger _log =
        LogConfig.getLoggerFor(ModuleTestCache.class);

    private final Map<ModuleLocation, MemberMatcher> entries =
        new ConcurrentHashMap<>();

    private final ProjectModuleLocator resolver;

    private final ExecutorService executor;

    ModuleTestCache(
        final Function<Project, Collection<com.intellij.openapi.module.Module>>
            modulesOf,
        final ProjectModuleLocator resolver,
        final Supplier<Project[]> openProjects,
        final Function<String, ExecutorService> executorFactory
    )  {
        this.resolver = resolver;
        // The factory receives the runtime class's simple name, so a subclass instance would pass
        // its own name rather than ModuleTestCache.
        this.executor =
            executorFactory.apply(
                ModuleTestCache.this.getClass().getSimpleName()
            );
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and discards queued ones before the map is emptied.
        this.executor.shutdownNow();
        this.entries.clear();
    }

    private ModuleLocation locationFor(
        final com.intellij.openapi.module.Module module
    ) {
        return
            ProjectModuleLocator.toReference(
                module.getProject(),
                module
            );
    }
}
