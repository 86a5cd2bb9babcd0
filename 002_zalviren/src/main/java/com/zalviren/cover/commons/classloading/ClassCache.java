package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.logging.LogConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A ClassCache manages a cache of unique Classes (and Class not found markers) that are looked up
 * by their fully qualified names.
 * A ClassCache is only intended to be consulted or populated by a single thread.
 * It contains a classloader which is used to load all classes that are not already present in the cache.
 */
public class ClassCache {

    private static final Logger logger = LogConfig.getLoggerFor(ClassCache.class);
    private ClassLoader loader;

    /**
     * A dummy class, used as a marker for a class that was not found on the classpath.
     */
    private static class MissingClass {}

    /**
     * A cache of Classes indexed by their fully qualified names; classes that were not found map to
     * {@link MissingClass}.
     */
    private Map<String, Class<?>> cache = new LinkedHashMap<>();

    /**
     * Whether to initialize the classes.
     */
    private boolean initialize = false;

    /**
     * A count of the number of hits by this cache.
     */
    private int hits = 0;

    /**
     * Creates a new ClassCache with the loader.
     *
     * @param loader         The classloader to use when loading classes not in the cache.
     * @param initializeArg  Currently unused; classes are never initialized.
     */
    private ClassCache(final ClassLoader loader, final boolean initializeArg) {
        this.loader = loader;
        this.initialize = false;
    }

    /**
     * Classes loaded through this cache never have their static initializers run.
     */
    public ClassCache(final ClassLoader loader) {
        this(loader, false);
    }

    /**
     * Gets a class;
     *
     * @param fullyQualifiedName The fully qualified name of a class to find (e.g. `java.io.File`).
     * @return The class that was found with the name or null if none was found.
     */
    @Nullable
    public final Class<?> load(final String fullyQualifiedName) {
        // Both found classes and misses are cached, so the loader is asked about a given name at
        // most once per cache; hits counts both kinds of cached answer.
        final Class<?> foundClass = cache.get(fullyQualifiedName);
        // A miss is stored as MissingClass, so repeated lookups of an absent class return null
        // without going back to the loader.
        if (foundClass == MissingClass.class) {
            hits++;
            return null;
        } else if (foundClass != null) {
            hits++;
            return foundClass;
        }
        try {
            // initialize is always false here, so loading does not run static initializers.
            final Class<?> loadedClass = Class.forName(fullyQualifiedName, initialize, this.loader);
            cache.put(fullyQualifiedName, loadedClass);
            return loadedClass;
        } catch (final ClassNotFoundException | LinkageError e) {
            final Object[] context = {
                    fullyQualifiedName,
                    e.getClass()
                            .getSimpleName(),
                    e.getMessage()
            };
            // LinkageError is caught as well, so a class that exists but fails to link is also
            // cached as missing and never retried.
            cache.put(fullyQualifiedName, MissingClass.class);
            return null;
        }
    }
}
