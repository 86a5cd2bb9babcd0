/*
 * Holds process-wide state in static fields: named descriptor loaders, one single-thread executor,
 * and a module cache built when the class initialises, from IDE singletons. createLoader builds a
 * descriptor loader whose class and method resolvers query the project's PSI and fall back to
 * UNRESOLVED descriptors. It then registers a dependency lookup tied to the shared cache. Because
 * every field is static, closing any instance tears down the state seen by all instances, and the
 * final fields are never rebuilt afterwards.
 */
package com.zalviren.intellij.plugin.cache;

import com.zalviren.loading.BaseLoader;
import com.zalviren.loading.DescriptorLoader;
import com.zalviren.cover.commons.reflect.ClassDescriptor;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.commons.reflect.ModifierSet;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.core.LoggingThreadFactory;
import com.zalviren.intellij.plugin.core.MethodLookup;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.zalviren.intellij.plugin.refactor.DependencyModificatorLookup;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.ClassUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds the shared loaders, executor and module cache.
 */
@Deprecated
public class TestCacheRegistry implements AutoCloseable {

    private static final org.slf4j.Logger _log =
        LogConfig.getLoggerFor(TestCacheRegistry.class);

    private static final Map<String, DescriptorLoader> loaders =
        new ConcurrentHashMap<>();

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    private static final ExecutorService executor =
        Executors.newSingleThreadExecutor();

    /**
     * ProjectManager.getInstance() is evaluated when this class initialises, because a bound
     * method reference captures its receiver at that point. Each cache executor gets a thread
     * factory named after the cache's class name.
     */
    private static final ModuleTestCache shared =
        new ModuleTestCache(
            p-> Arrays.stream(ModuleManager.getInstance(p).getModules())
                      .collect(Collectors.toList()),
            new ProjectModuleLocator(),
            ProjectManager.getInstance()::getOpenProjects,
            n ->
                Executors.newSingleThreadExecutor(
                    new LoggingThreadFactory(n)
                )
        );

    /**
     * @param contextFactory not used
     */
    public TestCacheRegistry(
        final Function<ModuleLocation,
            GenerationContext> contextFactory
    ) {

    }

    @Override
    public void close() {
        // Loaders are closed while the shared executor is still alive and are then forgotten, so a
        // later close finds an empty map.
        loaders.values().forEach(BaseLoader::close);
        loaders.clear();
        executor.shutdownNow();
        shared.close();
    }

    private static ModuleLocation createLocation(
        final Path location,
        final String name
    ) {
        return new ModuleLocation(
            name, location
        );
    }

    /**
     * Creates a loader that resolves class and method descriptors through
     * the project's PSI on the shared executor.
     *
     * @param project the project to resolve in, or null
     * @param name the name registered with the dependency lookup
     *
     * @return configured loader
     */
    private DescriptorLoader createLoader(
        final Project project,
        final String name
    ) {

        final DescriptorLoader loader =
            DescriptorLoader.create(
                executor,
                m -> {
                    // Without a project the resolver answers UNRESOLVED without touching PSI.
                    if(project==null) {
                        return ClassDescriptor.UNRESOLVED;
                    }
                    // Arrays and primitives have no PSI class, so they get a built-in descriptor
                    // carrying the two flags.
                    if(m.isArray()||m.isPrimitive()) {
                        return
                            new ClassDescriptor(
                                ModifierSet.BUILT_IN,
                                m.isArray(),
                                m.isPrimitive()
                            );
                    }
                    // findPsiClass can return null for a name it cannot find, and the Optional
                    // turns that into the UNRESOLVED fallback below.
                    final Optional<PsiClass> psiClass =
                        Optional.ofNullable(
                            ClassUtil.findPsiClass(
                                PsiManager.getInstance(project),
                                m.getClassName()
                            )
                        );
                    return
                        psiClass.map(PsiElementResolver::toClassDescriptor)
                                .orElse(ClassDescriptor.UNRESOLVED);
                },
                m->{
                    if(project==null) {
                        return MethodDescriptor.UNRESOLVED;
                    }
                    // A fresh MethodLookup is created for each resolution, and a method that is
                    // not found also maps to UNRESOLVED.
                    return
                        new MethodLookup().findMethod(m,project)
                                          .map(PsiElementResolver::toMethodDescriptor)
                                          .orElse(MethodDescriptor.UNRESOLVED);
                }
            );
            // The lookup receives the loader it is registered on, so registration has to follow
            // the loader's creation.
            loader.register(
                new DependencyModificatorLookup(
                    TestCacheRegistry.shared,
                    name,
                    loader
                )
            );
        return loader;
    }
}
