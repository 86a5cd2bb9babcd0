/*
 * Maps each source folder of every project module to that module's compiler output directory. The
 * map is built once in the constructor as a snapshot and rebuilt on each getOutputDirectories
 * call; if the project has been disposed in between, the snapshot is returned instead. Modules
 * without a compiler extension or output path, and source folders without a file, are skipped.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.combiner.source.OutputDirectoryProvider;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.AlreadyDisposedException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public class OutputDirectoryMapper implements OutputDirectoryProvider {

  private final ProjectRunner runner;
  private final ModuleManager moduleManager;
  private final Map<Path, Path> outputDirectories;
  private static final Logger logger = LogConfig.getLoggerFor(OutputDirectoryMapper.class);

  public OutputDirectoryMapper(final Project project) {
    this.runner = new ProjectRunner(project);
    this.moduleManager = ModuleManager.getInstance(project);
    this.outputDirectories = this.computeOutputDirectories();
  }

  @Override
  public final Map<Path, Path> getOutputDirectories() {
    try {
      return this.computeOutputDirectories();
    } catch (final AlreadyDisposedException ex) {
      // fall-through and return the output directories computed at construction
    }
    return this.outputDirectories;
  }

  /**
   * LinkedHashMap keeps module and folder order; if one source path appears under two modules, the
   * later module's output wins.
   */
  private Map<Path, Path> computeOutputDirectories() {
    final Map<Path, Path> outputs = new LinkedHashMap<>();
    for (final Module module : this.moduleManager.getModules()) {
      final CompilerModuleExtension modExt = CompilerModuleExtension.getInstance(module);
      if (modExt == null) {
        continue;
      }
      final VirtualFile outputDirectory =
              this.runner.readAction((Computable<VirtualFile>) modExt::getCompilerOutputPath);
      if (outputDirectory == null) {
        continue;
      }
      final Path outputPath = Paths.get(outputDirectory.getPath());
      for (final ContentEntry entry :
              ModuleRootManager.getInstance(module).getContentEntries()) {
        for (final SourceFolder sourceFolder : entry.getSourceFolders()) {
          final VirtualFile sourceVFile = sourceFolder.getFile();
          // A source folder whose directory does not exist yields a null file and gets no entry.
          if (sourceVFile == null) {
            continue;
          }
          outputs.put(Paths.get(sourceVFile.getPath()), outputPath);
        }
      }
    }
    return outputs;
  }
}
