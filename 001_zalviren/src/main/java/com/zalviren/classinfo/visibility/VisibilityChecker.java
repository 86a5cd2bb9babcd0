package com.zalviren.classinfo.visibility;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.InnerClassNode2;
import com.zalviren.engine.MethodTimer;
import com.zalviren.engine.ReleasableCloseable;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.LogSupport;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Determines the visibility of classes from their class metadata and caches the result per class name.
 **/
public class VisibilityChecker implements ReleasableCloseable {
    private static final Logger logger = LogSupport.getLogger(VisibilityChecker.class);

    /**
     * Holds every computed result, including PRIVATE for classes that were not found. Outer
     * classes are looked up by dotted name.
     */
    private final Map<String, Visibility> visibilityCache = new LinkedHashMap<>();
    private final Function<String, Optional<InnerClassNode2>> classLookup;

    public VisibilityChecker(final Function<String, Optional<InnerClassNode2>> classLookup) {
        this.classLookup = classLookup;
        registerObjectDefault();
    }
    /**
     * Object is preset as public so it is never looked up. releaseAll calls this again after
     * clearing.
     */
    private void registerObjectDefault() {
        visibilityCache.put(Object.class.getName(), Visibility.PUBLIC);
    }

    private Visibility getVisibility(final String className) {
        final MethodTimer timer = MethodTimer.getOrCreate("VisibilityChecker.getVisibility(..)");
        // Only the outermost call is timed. Recursive lookups of outer classes call
        // computeVisibility directly.
        return timer.timeSupplier(() -> computeVisibility(className));
    }

    private Visibility computeVisibility(final String className) {
        final Visibility visibility;
        // Cached results are reused until releaseAll. A class that is missing on first lookup
        // stays PRIVATE even if it becomes findable later.
        final Visibility cachedVisibility = visibilityCache.get(className);
        if (cachedVisibility != null) {
            return cachedVisibility;
        } else {
            final Optional<InnerClassNode2> maybeNode = classLookup.apply(className);
            if (!maybeNode.isPresent()) {
                // A class that cannot be found is treated as private.
                visibility = Visibility.PRIVATE;
            } else {
                final InnerClassNode2 classNode = maybeNode.get();
                if (Modifier.isPrivate(classNode.access)
                    // Anonymous classes are treated as private.
                    || classNode.anonymous) {
                    visibility = Visibility.PRIVATE;
                } else {
                    // The outer class is resolved first, recursively, and its result is cached. A
                    // class without an outer name gives null, which merge ignores. For example, a
                    // public class nested in a package-private class yields PACKAGE. The result is
                    // cached only after the recursion returns, so a cycle of outer names would
                    // never end.
                    final Visibility parentVisibility = Optional.ofNullable(classNode.outerClassName).map
                            (ClassNames::toDottedName).map(this::computeVisibility).orElse(null);
                    if (Modifier.isPublic(classNode.access)) {
                        visibility = Visibility.PUBLIC.merge(parentVisibility);
                    } else {
                        // Any class that is neither public nor private, including protected,
                        // counts as PACKAGE before the merge.
                        visibility = Visibility.PACKAGE.merge(parentVisibility);
                    }

                }
            }
            visibilityCache.put(className, visibility);
        }
        return visibility;
    }

    /**
     * Finds whether given class is visible from the given context.
     *
     * @param classInternalName
     *        Internal class name.
     * @param packageInternalName
     *        Internal name of the context package.
     * @return
     *        True if the specified class is public or is a non-private direct member of the given package.
     */
    public final boolean isAccessible(
            final String classInternalName,
            final String packageInternalName) {
        Objects.requireNonNull(classInternalName);
        Objects.requireNonNull(packageInternalName);
        // Lets the easy short-circuits do the tricks.
        if (isPublicClass(classInternalName)) {
            return true;
        }
        // Here the class is known not to be PUBLIC. A private class is rejected, and only package
        // access is left to check.
        if (!isNotPrivateClass(classInternalName)) {
            return false;
        }
        // Inspects the names to deduce whether the class is a direct member of the package.
        return isDirectPackageMember(classInternalName, packageInternalName);
    }

    /**
     * Finds whether the given class is public, taking its outer classes into account.
     * @param className
     *        Class to inspect.
     * @return
     *        True if the given class is public.
     */
    public final boolean isPublicClass(final String className) {
        return getVisibility(className) == Visibility.PUBLIC;
    }

    /**
     * Finds whether the given class description is public and its outer class, if any, is public.
     * @param classInfo
     *        Class description to inspect.
     * @return
     *        True if the given class can be reached as public member.
     */
    public final boolean isPublicMember(final ClassInformation classInfo) {
        // Only the class's own modifiers are checked here. The outer class is then resolved
        // through the cached chain, which also covers that class's own outer classes.
        if (!Modifier.isPublic(classInfo.modifiers)) {
            return false;
        }

        if (classInfo.outerClass == null) {
            return true;
        }

        return isPublicClass(classInfo.outerClass);
    }

    /**
     * Finds whether the given class is not private, taking its outer classes into account.
     * @param className
     *        Class to inspect.
     * @return
     *        True if the given class is not private.
     */
    public final boolean isNotPrivateClass(final String className) {
        return getVisibility(className) != Visibility.PRIVATE;
    }

    /**
     * Finds whether the given class description is not private and its outer class, if any, is not private.
     * @param classInfo
     *        Class description to inspect.
     * @return
     *        True if the given class description is not private.
     */
    public final boolean isNotPrivateMember(final ClassInformation classInfo) {
        if (Modifier.isPrivate(classInfo.modifiers)) {
            return false;
        }

        if (classInfo.outerClass == null) {
            return true;
        }

        return isNotPrivateClass(classInfo.outerClass);
    }

    @Override
    public int releaseAll() {
        // The count is taken before clearing and includes the preset Object entry.
        final int size = visibilityCache.size();
        visibilityCache.clear();
        registerObjectDefault();
        return size;
    }

    /**
     * Checks whether the given class is a direct class member of the given
     * package.
     *
     * @param className
     *        Name of the class to inspect.
     * @param packageName
     *        Name of the package to inspect.
     * @return
     *        True if package contains the class in a direct descendant
     *        position.
     */
    public static boolean isDirectPackageMember(
            final String className,
            final String packageName) {
        // Handles well-known sanity cases right off the bat.
        if (className.isEmpty()) {
            // An empty class name is never a member, whatever the package.
            return false;
        } else if (packageName.isEmpty()) {
            // The root package: the class name must not contain a dot.
            return !className.contains(".");
        }
        // The class name must start with the package name.
        final int packageLength = packageName.length();
        // Names are split on '.'. A name that only equals the package, or equals the package plus
        // a trailing dot, is rejected because it has no simple name left.
        if (!className.startsWith(packageName)
                || className.length() <= packageLength + 1) {
            return false;
        } else {
            // Checks if the ending prefix does not lead to nested package
            return className.charAt(packageLength) == '.'
                && className.indexOf('.', packageLength + 1) == -1;
        }
    }

    /**
     * Finds whether given class is accessible with selected access modifiers.
     *
     * @param classInternalName
     *        Internal class name.
     * @param memberAccess
     *        Modifiers to inspect for access rights resolution.
     * @param contextPackageName
     *        Context package name.
     * @return
     *        True if the specified access modifiers validates the access rights
     *        to the given class from the given package.
     */
    public final boolean isAccessibleWithModifiers(
            final String classInternalName,
            int memberAccess,
            String contextPackageName) {
        // A public member needs a public class. Otherwise, a non-private member of a non-private
        // class is reachable only from its own package, so a protected member is checked the same
        // way as a package-private one.
        if ((memberAccess & Modifier.PUBLIC) != 0
                && isPublicClass(classInternalName)) {
            return true;
        } else if ((memberAccess & Modifier.PRIVATE) == 0
                && isNotPrivateClass(classInternalName)) {
            return isDirectPackageMember(classInternalName, contextPackageName);
        } else {
            return false;
        }
    }
}
