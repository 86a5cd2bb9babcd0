/*
 * Finds or creates the directory where generated tests go for an IntelliJ module and registers a
 * created directory as a test source root. ensureTestSourceRoot first searches the module's test
 * source folders through findTestSourceDirectory, which for a linked Gradle project also walks the
 * modules that depend on it. Only when that finds nothing does it build src/test/java with
 * createDirectoryPath and add it to the module's content entries. PSI reads and directory creation
 * run through ProjectRunner read actions and commands, and the root model change is committed in a
 * write command.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ContentFolder;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.file.PsiDirectoryFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.plugins.gradle.settings.GradleSettings;

public final class TestDirectoryLocator {
    private final LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    private final Project project;
    private final PsiDirectoryFactory directoryFactory;
    private final ModuleManager moduleManager;
    private final ProjectRunner threadRunner;
    private final ProjectModuleLocator moduleKeyFactory = new ProjectModuleLocator();
    private final PsiManager psiManager;
    /**
     * Computed once at construction: true when the Gradle settings list at least one linked
     * project, which turns on the search of dependent modules.
     */
    private final boolean gradleLinked;

    public TestDirectoryLocator(final Project project) {
        this.project = project;
        this.directoryFactory = PsiDirectoryFactory.getInstance(project);
        this.moduleManager = ModuleManager.getInstance(project);
        this.threadRunner = new ProjectRunner(project);
        this.psiManager = PsiManager.getInstance(project);
        this.gradleLinked = !GradleSettings.getInstance(project).getLinkedProjectsSettings().isEmpty();
    }

    private PsiDirectory getBaseDirectory() {
        final Path projectPath = toPath(project.getBasePath());
        final File projectPathFile = projectPath.toFile();

        VirtualFile baseDir;
        // Files.createDirectory makes only the last path element, so the parent of the project
        // directory must already exist; an IOException is rethrown as IllegalStateException.
        if (!Files.isDirectory(projectPath)) {
            try {
                Files.createDirectory(projectPath);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }

            // The refresh lets the virtual file system see the directory just created on disk; the
            // plain lookup is enough when the directory already existed.
            baseDir = localFileSystem.refreshAndFindFileByIoFile(projectPathFile);
        } else
            baseDir = localFileSystem.findFileByIoFile(projectPathFile);

        return directoryFactory.createDirectory(baseDir);
    }

    public final PsiDirectory createDirectoryPath(final PsiDirectory baseDirectory, final String subPath) {
        final Path targetPath = toPath(subPath);
        PsiDirectory result = baseDirectory;
        // Walks the sub-path one element at a time, so "src/test/java" is handled as "src", "test"
        // and "java". It reuses each existing subdirectory, creates only the missing ones and
        // returns the deepest.
        for (final Path p : targetPath) {
            // Copied to a final local so the lambdas below capture the directory for this step.
            final PsiDirectory context = result;
            final String key = p.toString();

            final PsiDirectory existing = threadRunner.readAction(()->context.findSubdirectory(key));
            if (existing != null)
                result = existing;
            else
                result = threadRunner.computeInCommand(()->context.createSubdirectory(key));
        }

        return result;
    }

    /*
     * Returns the PsiDirectory target for test files and makes sure
     * that the directory is registered as a test source in IntelliJ.
     * When no existing test source directory is found, a src/test/java
     * directory is created under the module's content root or, failing
     * that, under the project's base directory.
     */
    public final PsiDirectory ensureTestSourceRoot(final Module module) {
        final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
        final Optional<PsiDirectory> existingSourceRoot = findTestSourceDirectory(moduleRootManager);
        if (existingSourceRoot.isPresent())
            return existingSourceRoot.get();

        final Optional<VirtualFile> contentRoot = Arrays.stream(moduleRootManager.getContentRoots())
                .filter(VirtualFile::isDirectory).findAny();
        final PsiDirectory targetDirectory;

        // Fall back to the project's base directory when there is no directory
        // content root, or when the content root already lies under a 'src' directory.
        if (!contentRoot.isPresent() ||
                StreamSupport.stream(toPath(contentRoot.get().getPath()).spliterator(), false)
                        .map(Path::toString).anyMatch(d->"src".equals(d))) {
            // Example: a content root at "/p/app/src/main" contains a "src" element, so
            // src/test/java is created under the project base directory instead.
            targetDirectory = createDirectoryPath(getBaseDirectory(),"src/test/java");
        } else {
            // Otherwise src/test/java goes under the content root's PSI directory, which is looked
            // up in a read action.
            targetDirectory = createDirectoryPath(
                    threadRunner.readAction(
                            ()->psiManager.findDirectory(contentRoot.get())), "src/test/java");
        }

        // The modifiable model is fetched in a read action and held by RootModelDisposer, which
        // the try-with-resources closes on exit, including when commit throws.
        try (final RootModelDisposer modifiable =
                     new RootModelDisposer(
                             threadRunner.readAction(moduleRootManager::getModifiableModel))) {

            final VirtualFile targetVFile = targetDirectory.getVirtualFile();
            final String newDirPath = targetVFile.getPath();

            for (final ContentEntry e : modifiable.rootModel.getContentEntries()) {

                final VirtualFile file = e.getFile();
                if (null == file)
                    continue;

                // Checks whether the target is already registered as a source folder of this entry
                // by comparing virtual file paths.
                final boolean hasFolder
                        = Arrays.stream(e.getSourceFolders())
                        .filter(Objects::nonNull)
                        .map(ContentFolder::getFile)
                        .filter(Objects::nonNull)
                        .map(VirtualFile::getPath).anyMatch(newDirPath::equals);
                // Path.startsWith compares whole elements, so "/p/app/src/test/java" counts as
                // under "/p/app" but not under "/p/ap".
                final boolean underContentRoot = toPath(newDirPath)
                        .startsWith(toPath(file.getPath()));

                // The folder is added as a test source only to entries that contain it and do not
                // already list it, so repeated calls add no duplicates.
                if (!hasFolder && underContentRoot)
                    e.addSourceFolder(targetVFile, JavaSourceRootType.TEST_SOURCE);
            }

            // The additions take effect only when the model is committed, which runs as a write
            // inside a command.
            threadRunner.runWriteInCommand(modifiable.rootModel::commit);
        }

        return targetDirectory;
    }

    public final Optional<PsiDirectory> findTestSourceDirectory(final ModuleRootManager moduleRootManager) {
        return findTestSourceDirectoryIn(moduleRootManager, new HashSet<>());
    }

    private Optional<PsiDirectory> findTestSourceDirectoryIn(
            final ModuleRootManager moduleRootManager, final Set<ModuleLocation> alreadyExplored) {
        final Module module = moduleRootManager.getModule();
        // Set.add returns false for a module already visited, which stops the recursion through
        // dependent modules from looping on cycles.
        if ( !alreadyExplored.add(ProjectModuleLocator.toReference(project, module)) )
            return Optional.empty();

        final Optional<PsiDirectory> directory
                = Arrays.stream(moduleRootManager.getContentEntries())
                .flatMap(TestDirectoryLocator::testSourceFolders)
                .map(ContentFolder::getFile).filter(Objects::nonNull)
                .filter(VirtualFile::isValid)
                .map(f->threadRunner.readAction(()->psiManager.findDirectory(f)))
                .sorted((a,b)->{
                    if ("java".equals(a.getName()))
                        return -1;
                    else if ("java".equals(b.getName()))
                        return 1;

                    return 0;
                })
                .findFirst();

        // For linked Gradle projects, look for a test source directory
        // in the modules that depend on this one.
        if (!directory.isPresent() && gradleLinked) {
            // Searches the dependent modules depth-first, sharing alreadyExplored, and returns the
            // first test directory found in any of them.
            for (final Module dependent : moduleManager.getModuleDependentModules(module)) {
                final Optional<PsiDirectory> sibling = findTestSourceDirectoryIn(
                        ModuleRootManager.getInstance(dependent), alreadyExplored
                );

                if (sibling.isPresent())
                    return sibling;
            }

            return Optional.empty();
        }

        return directory;
    }

    private static Path toPath(final String other) {
        return Paths.get(other);
    }

    private static Stream<SourceFolder> testSourceFolders(final ContentEntry entry) {
        return entry.getSourceFolders(JavaSourceRootType.TEST_SOURCE).stream();
    }
}
