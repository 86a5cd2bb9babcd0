/*
 * Runs one test method by reflection. It finds the method by name among the class's declared
 * methods, builds an instance through the no-argument constructor, and invokes the method with no
 * arguments. Any failure is turned into a one-element list, and an empty list means the method
 * returned normally.
 */
package com.zalviren.cover.support.runner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * Runner which invokes the test method directly via reflection.
 */
public class DefaultTestRunner extends TestRunner {
    @Override
    public final String getName() {
        return "Default";
    }

    public DefaultTestRunner(final ClassLoader loader) {
        super(loader);
    }

    @Override
    public final List<Throwable> runTest(final Class testClass, final String testMethodName) {

        Method testMethod = null;

        // Only methods declared directly on the class are searched. When overloads share the name,
        // the last one found wins, and the warning is the only signal.
        for (final Method method : testClass.getDeclaredMethods()) {
            if (method.getName().equals(testMethodName)) {
                if (testMethod != null)
                    logger.warn("Name " + testMethodName + " matches more than one method.");
                testMethod = method;
            }
        }

        if (testMethod == null) {
            logger.debug("Method [" + testMethodName + "] could not be found.");
            return Collections.singletonList(new NoSuchMethodException(testMethodName));

        }

        try {
            for (final Field field : testClass.getDeclaredFields()) {
                field.setAccessible(true);
            }

            // A class without a no-argument constructor throws NoSuchMethodException here, and an
            // abstract class fails in newInstance with InstantiationException; both reach the
            // outer catch.
            final Constructor constructor = testClass.getDeclaredConstructor();
            constructor.setAccessible(true);

            final Object instance;
            try {
                instance = constructor.newInstance();
            } catch (final IllegalAccessException | InvocationTargetException | NoClassDefFoundError e) {
                return Collections.singletonList(e);
            }

            testMethod.setAccessible(true);

            try {
                // The method is called with no arguments, so one that needs parameters fails with
                // IllegalArgumentException and lands in the general catch below.
                testMethod.invoke(instance);
            } catch (final InvocationTargetException e) {
                // The InvocationTargetException itself is returned, not its target, so callers
                // that need the test's own throwable must unwrap it.
                logger.warn("Test runner failed: " + e.getTargetException().toString());
                return Collections.singletonList(e);
            } catch (final Exception e) {
                logger.warn("Test runner failed", e);
                return Collections.singletonList(e);
            }


        } catch (final InstantiationException | NoSuchMethodException e) {
            return Collections.singletonList(e);
        }

        return new ArrayList<>();
    }

    private static final Logger logger = LogSupport.getLogger(DefaultTestRunner.class);
}
