package com.zalviren.intellij.plugin.core;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class ProjectModuleLocator {

    /**
     * Finds a project at a particular location by looking through the list of available items.
     */
    public final Project findProject(com.zalviren.cover.commons.reflect.ModuleLocation locator) {
        // Throws NoSuchElementException when no open project has this project file path.
        return findOpenProject(locator).get();
    }

    private static Optional<Project> findOpenProject(com.zalviren.cover.commons.reflect.ModuleLocation locator) {
        final ProjectManager projectResolver = ProjectManager.getInstance();
        // projectUri must be an absolute URI that Paths.get accepts. Paths are compared as given,
        // without normalising.
        final Path targetPath = Paths.get(URI.create(locator.projectUri));
        return
            Arrays.stream(projectResolver.getOpenProjects())
            .filter(p -> Paths.get(p.getProjectFilePath()).equals(targetPath))
            .findAny();
    }

    /**
     * Finds a module by name in the open project at the locator's location.
     */
    public final Optional<com.intellij.openapi.module.Module> findModule(com.zalviren.cover.commons.reflect.ModuleLocation locator) {
        final Optional<Project> maybeProject = findOpenProject(locator);
        if (!maybeProject.isPresent()) {
            return Optional.empty();
        }

        final Project p = maybeProject.get();
        final ModuleManager moduleManager = ModuleManager.getInstance(p);
        // The first module whose name matches exactly.
        return
            Arrays.stream(moduleManager.getModules())
            .filter(m -> m.getName().equals(locator.moduleName))
            .findAny();
    }

    public static com.zalviren.cover.commons.reflect.ModuleLocation toReference(
        Project project,
        com.intellij.openapi.module.Module module
    ) {
        final Path projectFilePath = Paths.get(project.getProjectFilePath());
        final String moduleName = module.getName();
        // The arguments go in this order: module name, project file path, location hash.
        return new com.zalviren.cover.commons.reflect.ModuleLocation(moduleName, projectFilePath, project.getLocationHash());
    }

    /**
     * Returns the {@code .test} counterpart of a {@code .main} module if it exists, otherwise the module itself.
     */
    public static com.intellij.openapi.module.Module findTestCounterpart(
        ModuleManager moduleManager,
        com.intellij.openapi.module.Module module
    ) {
        final String testModuleSuffix = ".test";
        final String mainModuleSuffix = ".main";

        // For example, "app.main" looks for "app.test". Names not ending in ".main", or with no
        // test module found, return the given module itself.
        final String moduleName = module.getName();
        if (!moduleName.endsWith(mainModuleSuffix)) {
            return module;
        }

        if (!moduleName.endsWith(mainModuleSuffix)) {
            throw new IllegalArgumentException();
        }
        final String moduleBaseName = moduleName.substring(
            0, moduleName.length() - mainModuleSuffix.length());
        final String expectedTestModuleName = moduleBaseName + testModuleSuffix;

        final com.intellij.openapi.module.Module result =
            moduleManager.findModuleByName(expectedTestModuleName);
        return result != null
            ? result
            : module;
    }
    /**
     * A module counts as paired when it is "X.test" and both "X" and "X.main" exist, or when it is
     * "X" and both "X.main" and "X.test" exist. "X.main" itself never counts as paired, so {app,
     * app.main, app.test, lib} gives [app.main, lib].
     */
    public static List<com.intellij.openapi.module.Module> listUnpairedModules(ModuleManager moduleManager) {
        // The counterpart suffixes (a test and an implementation part), respectively.
        final String testSuffix = ".test";
        final String mainSuffix = ".main";
        final com.intellij.openapi.module.Module[] projectModules = moduleManager.getModules();
        // A set gives constant-time membership checks in the filter below.
        final Set<String> modulesNames =
            Arrays.stream(projectModules)
            .map(com.intellij.openapi.module.Module::getName)
            .collect(
                com.zalviren.cover.commons.stream.Subscription.toLinkedSet());
        return
            Arrays.stream(projectModules)
            // Filter out the modules that belong to a base/main/test group.
            .filter(m -> {
                final String name = m.getName();

                // A test module is paired if it ends with the `test` suffix AND
                final boolean mainTestPair =
                    name.endsWith(testSuffix)
                    // its base module exists
                    && modulesNames.contains(name.substring(0, name.length() - testSuffix.length()))
                    // and so does the base module's `main` part.
                    && modulesNames.contains(name.substring(0, name.length() - testSuffix.length()) + mainSuffix);

                // A base module is paired if both its `main` and `test` parts exist.
                final boolean testMainPair =
                    modulesNames.contains(name + mainSuffix)
                    && modulesNames.contains(name + testSuffix);

                return !(mainTestPair || testMainPair);
            })
            .collect(Collectors.toList());
    }
}
