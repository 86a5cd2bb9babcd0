package com.zalviren.cover.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Filters regular files with respect to a regular expression on their file names.
 */
public class FileMatcher {
    private final Pattern pattern;

    /**
     * Constructs a new file matcher.
     *
     * @param pattern The pattern all matching files must fulfill.
     */
    public FileMatcher(final Pattern pattern) {
        // The assert runs only with -ea; without it a null pattern fails later, inside
        // findMatching.
        assert pattern != null : "null pattern not allowed";
        this.pattern = pattern;
    }

    /**
     * Returns a list of paths matching the pattern. The paths are in sorted order.
     *
     * @param projectRoot The root directory to search.
     * @return Paths of the regular files matching the pattern, or an empty list if none or on error.
     */
    public final List<Path> findMatching(final Path projectRoot) {
        if (projectRoot == null) {
            return Collections.emptyList();
        }
        // Files.walk includes projectRoot itself and does not follow symbolic links. Closing the
        // stream releases the directory handles.
        try (final Stream<Path> files = Files.walk(projectRoot)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> pattern.matcher(p.getFileName()
                            .toString())
                            .matches())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (final IOException ignored) {
            // A missing or unlistable root gives an empty list, which cannot be told apart from no
            // matches.
            return Collections.emptyList();
        }
    }
}
