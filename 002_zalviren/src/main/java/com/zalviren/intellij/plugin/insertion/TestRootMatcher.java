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

/**
 * Decides whether the current file lies under the test directory of the module that owns it.
 */
public class TestRootMatcher {
    private static final Logger logger = LogConfig.getLoggerFor(TestRootMatcher.class);

    private final Function<Module, Optional<PsiDirectory>> moduleDirectoryFinder;
    private final ModuleFinder fileDirectoryProvider;

    public TestRootMatcher(
            final Function<Module, Optional<PsiDirectory>> moduleDirectoryFinder,
            final ModuleFinder fileDirectoryProvider) {
        this.moduleDirectoryFinder = moduleDirectoryFinder;
        this.fileDirectoryProvider = fileDirectoryProvider;
    }

    public final boolean isUnderTestDirectory(
            final @Nullable PsiElement lastReturned,
            final @Nullable Project currentProject,
            final @Nullable VirtualFile currentFile) {
        if (lastReturned == null || currentProject == null || currentFile == null)
            return false;

        // The module comes from lastReturned's file when one resolves; otherwise it comes from
        // currentFile.
        final Optional<VirtualFile> lhs
                = Stream.of(
                        Optional.ofNullable(lastReturned.getContainingFile())
                                .map(PsiFile::getVirtualFile)
                                .flatMap(f-> fileDirectoryProvider.forFile(f, currentProject)),
                        fileDirectoryProvider.forFile(currentFile, currentProject))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .flatMap(moduleDirectoryFinder)
                .map(PsiDirectory::getVirtualFile);

        // A directory or file without a canonical path makes the result false.
        final Optional<String> lhs_live = lhs.flatMap(d->Optional.ofNullable(d.getCanonicalPath()));

        final Optional<Path> lhs_exists = lhs_live.flatMap(this::toPathOptional);
        final Optional<Path> rhs_exists = Optional.ofNullable(currentFile.getCanonicalPath())
                .flatMap(this::toPathOptional);

        // Element-wise prefix test: the test directory itself counts as under it, and a missing
        // side gives false.
        return lhs_exists.map(a -> rhs_exists.map(b->b.startsWith(a)).orElse(false)).orElse(false);
    }

    /**
     * A malformed path is logged at warn level and treated as absent rather than thrown.
     */
    private Optional<Path> toPathOptional(final String path) {
        try {
            return Optional.of(Paths.get(path));
        } catch (final InvalidPathException e) {
            logger.warn(MessageFormat.format(Messages2.INVALID_PATH_FORMAT, path), e);
            return Optional.empty();
        }
    }
}
