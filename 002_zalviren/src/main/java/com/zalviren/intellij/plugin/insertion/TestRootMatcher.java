/*
 * Decides whether a file lies inside the test directory of its module. The module comes from an
 * injected ModuleFinder and the test directory from an injected function, so callers choose how
 * both lookups work. The answer comes from comparing canonical paths.
 */
package com.zalviren.intellij.plugin.insertion;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestRootMatcher {
    private static final Logger logger = LogConfig.getLoggerFor(TestRootMatcher.class);

    /**
     * Maps a module to its test directory, or to empty when it has none.
     */
    private final Function<Module, Optional<PsiDirectory>> testDirectoryFinder;
    private final ModuleFinder moduleFinder;

    public TestRootMatcher(
            final Function<Module, Optional<PsiDirectory>> testDirectoryFinder,
            final ModuleFinder moduleFinder) {
        this.testDirectoryFinder = testDirectoryFinder;
        this.moduleFinder = moduleFinder;
    }

    public final boolean isUnderTestDirectory(
            final @Nullable PsiElement element,
            final @Nullable Project currentProject,
            final @Nullable VirtualFile currentFile) {
        if (element == null || currentProject == null || currentFile == null)
            return false;

        // The module comes from element's file when one resolves; otherwise it comes from
        // currentFile.
        final Optional<VirtualFile> testDirectory
                = Stream.of(
                        Optional.ofNullable(element.getContainingFile())
                                .map(PsiFile::getVirtualFile)
                                .flatMap(f-> moduleFinder.forFile(f, currentProject)),
                        moduleFinder.forFile(currentFile, currentProject))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .flatMap(testDirectoryFinder)
                .map(PsiDirectory::getVirtualFile);

        // A directory without a canonical path leaves this empty, which makes the result false.
        final Optional<String> testDirectoryCanonicalPath = testDirectory.flatMap(d->Optional.ofNullable(d.getCanonicalPath()));

        final Optional<Path> testDirectoryPath = testDirectoryCanonicalPath.flatMap(this::toPathOptional);
        // Both sides use canonical paths, so the two are compared in the same form.
        final Optional<Path> filePath = Optional.ofNullable(currentFile.getCanonicalPath())
                .flatMap(this::toPathOptional);

        // Path.startsWith matches whole elements: "/p/src/test/java/A.java" lies under
        // "/p/src/test/java", while "/p/src/test/javafx/A.java" does not. A missing module,
        // directory or path gives false.
        return testDirectoryPath.map(a -> filePath.map(b->b.startsWith(a)).orElse(false)).orElse(false);
    }

    private Optional<Path> toPathOptional(final String path) {
        try {
            // Paths.get throws InvalidPathException for strings the default file system cannot
            // parse; that case is logged as a warning and treated as an absent path instead of
            // being propagated.
            return Optional.of(Paths.get(path));
        } catch (final InvalidPathException e) {
            logger.warn(MessageFormat.format(Messages2.INVALID_PATH_FORMAT, path), e);
            return Optional.empty();
        }
    }
}
