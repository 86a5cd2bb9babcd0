/*
 * Generation context for one module. addListener builds the module through the IDE's project task
 * manager, blocking until the build ends, and notifies the listener before and after. The
 * classpath comes from the module's roots, and the Java executable is located under the module's
 * SDK home. cancel only acts once addListener has started a build and stored its promise.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.events.EventListener;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.task.ProjectTaskManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

/**
 * Builds a module through the IDE and supplies its classpath and JDK location.
 */
public final class ModuleBuildEnvironment implements GenerationContext {
    private final com.intellij.openapi.module.Module module;
    private final ProjectTaskManager projectTaskManager;
    /**
     * Null until addListener starts a build. cancel uses it to cancel the running build.
     */
    private Promise<ProjectTaskManager.Result> buildPromise;

    public ModuleBuildEnvironment(Project project, com.intellij.openapi.module.Module module) {
        this.projectTaskManager = ProjectTaskManager.getInstance(project);
        this.module = module;
    }

    @Override
    public final void addListener(EventListener listener) {
        // A disposed module is not built, but the listener still gets a start and stop pair.
        if (module.isDisposed()) {
            listener.onStart();
            listener.onStop();
            return;
        }
        listener.onStart();
        buildPromise = projectTaskManager.build(module);
        try {
            // Waits with the largest int timeout, so the calling thread stays blocked until the
            // build has an outcome.
            final ProjectTaskManager.Result result = buildPromise.blockingGet(Integer.MAX_VALUE);
            // A null result or build errors end the run as cancelled. In that case, and when
            // waiting fails, onStop is not called.
            if (result == null || result.hasErrors()) {
                throw new ProcessCanceledException();
            }
        } catch (TimeoutException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        listener.onStop();
    }

    @Override
    public final Classpath getClasspath() {
        return Classpath
            .buildClasspath()
            .withFullEntries(TestGenerationSupport.getClasspathRoots(module))
            .withCodeUnderTestEntries(TestGenerationSupport.getLibraryClasspathRoots(module));
    }

    @Override
    public final void cancel() {
        if (buildPromise != null) {
            ((AsyncPromise)buildPromise).cancel();
        }
    }

    @Override
    public final Path getJavaExecutable() {
        final Sdk sdk = LicenseStatusHandler.getModuleSdk(module);
        final String sdkHomePath = sdk.getHomePath();
        // An SDK without a home path reports a missing JDK with no path and no candidates. A home
        // where no Java executable can be located reports the home and the candidates
        // JavaHomeLocator lists for it.
        if (sdkHomePath == null) {
            throw new BaseException(new JdkNotFoundMessage(
                null,
                Collections.emptyList()));
        }
        final Path javaHome = Paths.get(sdkHomePath);
        Optional<Path> maybeJavaHome = com.zalviren.cover.commons.system.JavaHomeLocator.findJava(javaHome);

        if (!maybeJavaHome.isPresent()) {
            throw new BaseException(new JdkNotFoundMessage(
                javaHome,
                com.zalviren.cover.commons.system.JavaHomeLocator.javacCandidates(javaHome)));
        }

        return maybeJavaHome.get();
    }
}
