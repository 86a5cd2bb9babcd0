/*
 * Builds a fixed set of class names from the index closure of a type and, during recording,
 * accepts a class only when its exact name is in that set. The type itself is always included,
 * whatever the filter drops from its closure.
 */
package com.zalviren.fuzztest.coverage;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ClassInfoIndex;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassNameFilter implements RecordingFilter {
    private final Set<String> names;

    static {
        LogSupport.getLogger(ClassNameFilter.class);
    }

    public ClassNameFilter(ClassInfoIndex db, Class<?> type, int nestLevel) {
        names = new LinkedHashSet<>();
        names.add(type.getName());
        int maxDepth = 2;
        Collection<String> originalNames = db.closureOf(type.getName(), maxDepth);
        Set<String> collect = originalNames.stream()
            .filter(className -> {
                // Names starting with '[' are array types and are excluded along with JDK classes.
                boolean jdkClass = className.startsWith("[") || ReflectionUtils.isJdkClass(className);
                boolean spring = className.startsWith("org.springframework.")
                    || className.startsWith("org.apache.commons.logging");
                // Spring sample classes are kept, except the PetClinic Owner class.
                boolean sample = className.startsWith("org.springframework.samples.")
                    && !className.equals("org.springframework.samples.petclinic.owner.Owner");
                // Because && binds tighter than ||, a name is kept when it is neither JDK nor
                // Spring, or when it is a sample class; for example,
                // org.springframework.samples.petclinic.vet.Vet passes, while the listed Owner
                // class is dropped as Spring.
                return !jdkClass && !spring || sample;
            })
            .collect(CollectorUtils.toSet());
        names.addAll(collect);
    }

    @Override
    public boolean matches(Class<?> cls) {
        return names.contains(cls.getName());
    }
}
