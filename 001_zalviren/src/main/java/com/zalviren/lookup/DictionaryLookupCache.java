package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.engine.ClassInfoValue;
import com.zalviren.engine.MemoizingMap;
import com.zalviren.engine.MethodTimer;
import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.serial.ReportCache;
import com.zalviren.cover.logging.LogSupport;

import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Caches the dictionary value of each class name.
 */
public class DictionaryLookupCache implements ReleasableCloseable {
    private static final Logger logger = LogSupport.getLogger(DictionaryLookupCache.class);

    /**
     * Memoized per internal class name. An empty value computed for an unknown class is also kept
     * until releaseAll.
     */
    private final MemoizingMap<String, ClassInfoValue> lookupCache = new MemoizingMap<>();
    private final Function<String, ClassInformation> classInfoSource;
    private final ReportCache dictionarySource;

    public DictionaryLookupCache(
            final Function<String, ClassInformation> classInfoSource,
            final ReportCache dictionarySource) {
        this.classInfoSource = classInfoSource;
        this.dictionarySource = dictionarySource;
        // Report entries are seeded first, so those classes are answered from the report and never
        // reach classInfoSource.
        populateCache();
    }

    /**
     * Yields the dictionary value for the given class, computing and caching it on first request.
     *
     * @param internalClassName
     *        Class name to work on.
     * @return
     *        The dictionary value of the given class, or an empty value if the class is unknown.
     */
    public final ClassInfoValue get(final String internalClassName) {
        final MethodTimer timer = MethodTimer.getOrCreate("DictionaryLookupCache.get(..)");
        return timer.timeSupplier(() -> lookupCache.getOrCompute(internalClassName, this::lookup));
    }

    private ClassInfoValue lookup(final String internalClassName) {
        final MethodTimer timer = MethodTimer.getOrCreate("DictionaryLookupCache.lookup(..)");
        return timer.timeSupplier(() -> {
            final ClassInformation classInfo = classInfoSource.apply(internalClassName);
            if (classInfo == null) {
                // An unknown class yields an empty value rather than null, and callers receive
                // that empty value.
                return ClassInfoValue.empty();
            }
            return classInfo.dictionary;
        });
    }

    @Override
    public int releaseAll() {
        // The released count is taken before seeding, so it does not include the report entries
        // added back.
        final int size = lookupCache.releaseAll();
        populateCache();
        return size;
    }

    private void populateCache() {
        dictionarySource.getEntries().forEach((name, info) -> lookupCache.getOrCompute(name, key -> info.dictionary));
    }
}
