/*
 * Static helpers and suffix lists for paths, with a private constructor so the class is never
 * instantiated.
 */
package com.zalviren.dependency.common;

import com.zalviren.cover.logging.LogConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Utility methods for {@link Path}s
 */
public final class PathUtils {

    private static final Logger logger = LogConfig.getLoggerFor(PathUtils.class);

    /**
     * Both lists are unmodifiable wrappers, so trying to add to them throws
     * UnsupportedOperationException.
     */
    private static final List<String> EMPTY_SUFFIX =
            Collections.unmodifiableList(Arrays.asList(""));

    private static final List<String> WINDOWS_EXTENSIONS =
            Collections.unmodifiableList(Arrays.asList(".bat", ".cmd", ".exe"));

    private PathUtils() {
        // Do not extend
    }

    private static Stream resolveAll(List<String> list, Path right) {
        // Resolves each entry as a child of right; for example, entry "gradle" with right "bin"
        // gives "bin/gradle". The stream is lazy and raw-typed.
        return list.stream().map(right::resolve);
    }

    private static Path toPath(String e) {
        return Paths.get(e);
    }
}
