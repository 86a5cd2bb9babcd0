/*
 * Chooses a module's working directory: the shallowest directory content root of the module or,
 * when it has none, the project base path. The candidate lookups run lazily and in order inside
 * one read action. The first one that finds a path wins, together with its source label. Gradle
 * source-set modules are first redirected to their top-level module. The listener is told the
 * outcome whether or not a directory was found.
 */
package com.zalviren.intellij.plugin.setup;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_WORKING_DIRECTORY;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.detector.WorkingDirectoryDetectorMessage;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Facts detection to determine and store information about the project's working directory.
 *
 * <p>Detects and sets:
 *
 * <ul>
 *   <li>{@link CommonsFacts#SPECIFIED_WORKING_DIRECTORY}
 * </ul>
 */
public final class WorkingDirectoryDetector extends FactDetector {
  private final Module module;
  private final ProjectRunner executor;

  public WorkingDirectoryDetector(final Module module, final ProjectRunner executor) {
    // The selected build system must be detected first, because it switches the Gradle module
    // handling on.
    super(builder().requires(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME).provides(SPECIFIED_WORKING_DIRECTORY));
    this.module = module;
    this.executor = executor;
  }

  @VisibleForTesting
  final Optional<Path> projectBasePath() {
    // A project without a base path gives an empty Optional, so the project candidate is skipped.
    return Optional.ofNullable(module.getProject().getBasePath()).map(Paths::get);
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    // orElseThrow fails with NoSuchElementException if the build system fact has no value.
    BuildSystem buildSystem = ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(store).orElseThrow();
    // The stream is lazy and findFirst short-circuits, so the project base path is looked up only
    // when the module yields no directory root. The result pairs the path with "module" or
    // "project".
    Optional<Pair<String, Path>> maybePathSpec =
        executor.readAction(
            () ->
                Stream.of(
                        Pair.of(
                            "module",
                            (Supplier<Optional<Path>>)
                                () -> {
                              // In a Gradle project, a module may have source-set modules named
                              // <moduleName>.main and <moduleName>.test; when the top-level module
                              // and both of these exist, the top-level module is used
                              Module targetModule = module;
                              if (buildSystem == BuildSystem.GRADLE) {
                                Map<String, Module> modulesByName =
                                    Stream.of(ModuleManager.getInstance(targetModule.getProject())
                                            .getModules())
                                        .collect(
                                            CollectorUtils.toMap(
                                                Module::getName, Function.identity()));
                                // Dropping the last dot-separated word turns "app.main" into
                                // "app". A name without a dot, such as "app", is left unchanged,
                                // so a top-level module resolves to itself.
                                String topLevelModuleName =
                                    targetModule.getName().replaceFirst("\\.\\w+$", "");
                                // All three modules must exist. If "app.test" is missing,
                                // "app.main" keeps its own content roots.
                                if (modulesByName.containsKey(topLevelModuleName)
                                    && modulesByName.containsKey(
                                        topLevelModuleName + ".main")
                                    && modulesByName.containsKey(
                                        topLevelModuleName + ".test")) {
                                  targetModule = modulesByName.get(topLevelModuleName);
                                }
                              }
                              // Files are filtered out and the root with the fewest path elements
                              // is picked, so /p/app (two elements) beats /p/app/src/gen (four). A
                              // module with no directory root gives an empty Optional.
                              return Stream.of(
                                      ModuleRootManager.getInstance(targetModule)
                                          .getContentRoots())
                                  .filter(VirtualFile::isDirectory)
                                  .map(VirtualFile::toNioPath)
                                  .min(Comparator.comparing(Path::getNameCount));
                            }),
                        Pair.of(
                            "project",
                            (Supplier<Optional<Path>>) this::projectBasePath))
                    .map(pair -> Pair.of(pair.first, pair.second.get()))
                    .filter(pair -> pair.second.isPresent())
                    .map(e -> Pair.of(e.first, e.second.get()))
                    .findFirst());
    // The label tells the progress message whether the path came from the module or from the
    // project.
    if (maybePathSpec.isPresent()) {
      final String pathSource = maybePathSpec.get().first;
      final Path path = maybePathSpec.get().second;
      SPECIFIED_WORKING_DIRECTORY.setValue(store, path);
      listener.onProgressEnd(
          SPECIFIED_WORKING_DIRECTORY, new WorkingDirectoryDetectorMessage(path, pathSource));
    } else {
      // With no candidate, the fact holds a not-detected error, and the listener still gets a
      // message, one without a path.
      SPECIFIED_WORKING_DIRECTORY.setError(
          store, new BaseException(new FactNotDetectedMessage()));
      listener.onProgressEnd(
          SPECIFIED_WORKING_DIRECTORY, new WorkingDirectoryDetectorMessage());
    }
  }
}
