package com.zalviren.fuzztest.rules;

import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.nio.file.Path;

/**
 * Base class for classes requiring Access to the {@link ClassLoaderProvider} and {@link Path} to
 * the custom-rules directory.
 */
public abstract class RuleSourceBase {

    /** The {@link ClassLoaderProvider} to use to resolve classes. */
    ClassLoaderProvider context;

    /** The {@link Path} to the directory containing the custom-rule source files. */
    Path path;

    /** Construct a source from the custom rule source <code>path</code> using the given <code>
     * ClassLoaderProvider</code>.
     *
     * @param path the {@link Path} to the directory containing the custom-rules source.
     * @param context a {@link ClassLoaderProvider} to use to load classes.
     */
    RuleSourceBase(final Path path, final ClassLoaderProvider context) {
        // Both fields are package-private and not final, so code in this package can read or
        // replace them after construction.
        this.context = context;
        this.path = path;
    }
}
