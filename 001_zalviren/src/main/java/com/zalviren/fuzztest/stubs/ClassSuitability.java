/*
 * Decides whether a class counts as a simple bean by rejecting excluded, JDK-internal or filtered
 * classes and those whose constructors, fields or setters don't fit, then checking every public
 * method name. isSimpleBean relies on hasNoSetters and TypeChecks.hasOnlyDefaultConstructor, and
 * all calls share the two static name sets built once from Object and Comparable. A LinkageError
 * raised during reflection makes either method answer false instead of propagating.
 */
package com.zalviren.fuzztest.stubs;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Utilities for discovering contents of a class. */
public final class ClassSuitability {

    /**
     * Collected into a set, so overloaded Object methods collapse to one name and any public
     * method reusing such a name is allowed later.
     */
    private static final Set<String> objectMethodNames =
       ReflectionUtils.getMethodsSorted(Object.class)
           .stream()
           .map(Method::getName)
           .collect(CollectorUtils.toSet());

    private static final Set<String> comparableMethodNames =
        ReflectionUtils.getMethodsSorted(Comparable.class)
            .stream()
            .map(Method::getName)
            .collect(CollectorUtils.toSet());

    /**
     * Return true if the class is a "simple bean".
     * @param beanType target class
     * @return true if bean type
     */
    public static boolean isSimpleBean(final Class<?> beanType) {
        try {
            final List<Method> publicMethods = ReflectionUtils.getPublicMethodsSorted(beanType);
            // The internal form of the name is needed only for the JDK-internal check in the
            // rejection test below.
            final String bean = ClassNames.toInternalName(beanType.getName());
            if (ClassExclusions.isExcluded(beanType.getName())) {
                return false;
            }
            final boolean hasPublicMethods =
                ReflectionUtils.anyDeclaredMethodMatches(beanType, method -> Modifier.isPublic(method.getModifiers()));
            final List<Field> publicFields = ReflectionUtils.getDeclaredFieldsSorted(beanType)
                .stream()
                .filter(field -> Modifier.isPublic(field.getModifiers()))
                .collect(Collectors.toList());
            // Any single condition rejects the class: no public methods and no public fields,
            // private fields without a setter, no public no-arg constructor, any public
            // constructor with parameters, a JDK-internal name, no declared methods with one
            // no-arg constructor, or a filter exclusion. For example, a class with public () and
            // (String) constructors is rejected.
            if ((!hasPublicMethods && publicFields.isEmpty())
                || hasNoSetters(beanType)
                || !ReflectionUtils.getDeclaredConstructorsSorted(beanType)
                    .stream()
                    .filter(cst -> Modifier.isPublic(cst.getModifiers()))
                    .anyMatch(constructor -> constructor.getParameterCount() == 0)
                || ReflectionUtils.getDeclaredConstructorsSorted(beanType)
                    .stream()
                    .filter(cst -> Modifier.isPublic(cst.getModifiers()))
                    .anyMatch(constructor -> constructor.getParameterCount() > 0)
                || ClassNames.isJdkInternalName(bean)
                || TypeChecks.hasOnlyDefaultConstructor(beanType)
                || new ClassFilter().isExcluded(beanType)) {
                return false;
            }
            // a bean's public methods may only be getters, setters
            // or methods given by common interfaces
            for (final Method method: publicMethods) {
                final String name = method.getName();
                // Prefixes are matched literally, so names such as issue or settle pass through
                // the is and set tests.
                if (objectMethodNames.contains(name)
                    || comparableMethodNames.contains(name)
                    || name.startsWith("get")
                    || name.startsWith("set")
                    || name.startsWith("is")
                    || ReflectionUtils2.isStaticMethodCheck(method)) {
                    continue;
                }
                return false;
            }
            return true;
        } catch (final LinkageError error) {
            return false;
        }
    }

    /**
     * Check whether the class has private fields but no public setters.
     * @param beanType class of interest
     * @return true if the class has private fields and no setters
     */
    private static boolean hasNoSetters(final Class<?> beanType) {
        try {
            final List<Method> publicMethods = ReflectionUtils.getPublicMethodsSorted(beanType);
            final List<Field> privateFields = ReflectionUtils.getPrivateFieldsSorted(beanType);

            // A class with no private fields is never counted as lacking setters.
            if (privateFields.size() <= 0) {
                return false;
            }
            return !publicMethods
                .stream()
                .anyMatch(method -> method.getName().startsWith("set"));
        } catch (final LinkageError error) {
            return false;
        }
    }
}
