/*
 * Maps each method of one class that has an adderFor value to that value, so the base finder can
 * merge these maps across the class and its parents and cache them per class and package.
 */
package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;

import java.util.Map;
import java.util.function.Function;

/**
 * This implements the logic to look for methods that can add elements to collections.
 */
public final class MethodNameFinder extends AbstractMethodFinder<String> {
    public MethodNameFinder(final Function<String, ClassInformation> classLookupCache) {
        super(classLookupCache);
    }

    @Override
    protected final Map<NameAndDescriptor, String> extractMethods(final ClassInformation classInfo) {
        // Checking isPresent first means get() never runs on an empty value.
        return classInfo.methods.entrySet().stream()
                .filter(entry -> entry.getValue().adderFor.isPresent())
                .collect(CollectorUtils.toMap(Map.Entry::getKey, entry -> entry.getValue().adderFor.get()));
    }
}
