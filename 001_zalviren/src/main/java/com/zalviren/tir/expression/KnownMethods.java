/*
 * Holds a fixed, read-only set of fully qualified "class.method" strings and answers whether a
 * method signature names one of them. The set is filled once in the static initializer, before any
 * call to isKnownMethod. Matching uses only the class and method name, so every overload of a
 * listed method counts as known.
 */
package com.zalviren.tir.expression;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class KnownMethods {
    // Fully qualified "class.method" names that are treated as known methods
    private static final Set<String> knownMethods;
    static {
        // Entries cover JDK list, time, exception, path and file-object accessors, plus Spring
        // MockMvc request and result matchers and one Hamcrest matcher; a duplicate entry would
        // collapse into one element of the set.
        String[] knownMethodsArray = new String[] {
            "java.time.LocalDate.ofEpochDay",
            "java.util.List.size",
            "java.util.Set.size",
            "org.hamcrest.Matchers.containsString",
            "org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post",
            "org.springframework.test.web.servlet.result.ContentResultMatchers.contentType",
            "org.springframework.test.web.servlet.result.ContentResultMatchers.string",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.content",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.model",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.status",
            "org.springframework.test.web.servlet.result.MockMvcResultMatchers.view",
            "org.springframework.test.web.servlet.result.ModelResultMatchers.attributeExists",
            "org.springframework.test.web.servlet.result.ModelResultMatchers.size",
            "org.springframework.test.web.servlet.result.StatusResultMatchers.isOk",
            "org.springframework.test.web.servlet.result.StatusResultMatchers.isFound",
            "org.springframework.test.web.servlet.result.ViewResultMatchers.name",
            "java.lang.Throwable.getCause",
            "java.lang.Throwable.getLocalizedMessage",
            "java.lang.Throwable.getMessage",
            "java.lang.Throwable.toString",
            "java.util.List.get",
            "java.lang.System.getProperty",
            "java.net.URI.toURL",
            "java.nio.file.Path.toUri",
            "java.nio.file.Paths.get",
            "javax.tools.SimpleJavaFileObject.getAccessLevel",
            "javax.tools.SimpleJavaFileObject.getLastModified",
            "javax.tools.SimpleJavaFileObject.getName",
            "javax.tools.SimpleJavaFileObject.getNestingKind",
            "javax.tools.SimpleJavaFileObject.toString",
        };

        // LinkedHashSet keeps the array's order for any iteration, and the unmodifiable wrapper
        // makes add or remove throw UnsupportedOperationException.
        knownMethods = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(knownMethodsArray)));
    }

    public static boolean isKnownMethod(MethodSignature signature) {
        // The key joins className and methodName with a dot. For example, "java.util.List" and
        // "size" give "java.util.List.size", which is present. The descriptor plays no part, and
        // the class name must use the same dotted form as the entries.
        return knownMethods.contains(signature.className + "." + signature.methodName);
    }
}
