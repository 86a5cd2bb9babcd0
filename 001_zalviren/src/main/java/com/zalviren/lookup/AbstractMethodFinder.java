package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.visibility.VisibilityChecker;
import com.zalviren.engine.MemoizingMap;
import com.zalviren.engine.MethodTimer;
import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Infrastructure to implement a method finder. It uses the class information lookup to find classes and the matching
 * methods that match criteria yet to be defined by subclasses.
 */
public abstract class AbstractMethodFinder<R> implements ReleasableCloseable {
    private static final Logger logger = LogSupport.getLogger(AbstractMethodFinder.class);

    private final MemoizingMap<String, Map<NameAndDescriptor, R>> methodCache = new MemoizingMap<>();
    private final Function<String, ClassInformation> classInfoLookup;

    public AbstractMethodFinder(final Function<String, ClassInformation> classInfoLookup) {
        this.classInfoLookup = classInfoLookup;
    }

    @Override
    public int releaseAll() {
        return methodCache.releaseAll();
    }

    /**
     * Implements the filter of how and what methods are to be returned. The scalar value attached can be used to store
     * additional information if needed.
     *
     * @param classInfo
     *        A class to perform a lookup on.
     * @return
     *        Returns a map that contains a qualifying set of methods of the given class not including any inherited
     *        ones.
     */
    protected abstract Map<NameAndDescriptor, R> extractMethods(ClassInformation classInfo);

    /**
     * Walks the class and then its parents depth-first. A class's own methods are collected before
     * its parents' methods, so the nearest declaration wins.
     */
    private void collectMethods(final String internalClassName, final Map<NameAndDescriptor, R> methods,
        final String packageName) {
        final ClassInformation classInfo = classInfoLookup.apply(internalClassName);
        // The walk stops at Object and Enum and adds none of their methods. They are compared by
        // dotted name, so parents must be given in that form for the stop to match. An unknown
        // class also ends that branch.
        if (internalClassName.equals(Object.class.getName()) || internalClassName.equals(Enum.class.getName())
            || classInfo == null) {
            return;
        }
        final boolean directMember = VisibilityChecker.isDirectPackageMember(internalClassName, packageName);
        final Map<NameAndDescriptor, R> classMethods = extractMethods(classInfo);
        for (final Map.Entry<NameAndDescriptor, R> entry : classMethods.entrySet()) {
            // First seen wins: a subclass entry is never overwritten by a parent's. Between
            // parents, the one listed earlier wins.
            if (!methods.containsKey(entry.getKey())) {
                methods.put(entry.getKey(), entry.getValue());
            }
        }
        // A parent reached through several paths is visited again each time, but the first-seen
        // rule keeps the result unchanged.
        for (final String parent : classInfo.parents) {
            collectMethods(parent, methods, packageName);
        }
    }

    public final Map<NameAndDescriptor, R> lookupMethods(final String internalClassName, final String packageName) {
        final MethodTimer timer = MethodTimer.getOrCreate(this.getClass().getSimpleName() + ".methodFinder(..)");
        return timer.timeSupplier(() -> methodCache.getOrCompute(internalClassName + "@" + packageName, key -> {
            // An unknown class gets an empty map, and that empty map is cached under the key.
            if (classInfoLookup.apply(internalClassName) == null) {
                return Collections.emptyMap();
            }
            final Map<NameAndDescriptor, R> methods = new LinkedHashMap<>();
            collectMethods(internalClassName, methods, packageName);
            return methods;
            }));
    }
}
