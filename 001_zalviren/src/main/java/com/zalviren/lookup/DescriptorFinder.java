/*
 * Maps each method of one class that has a getterFor value to that value; the base finder merges
 * these maps across the class and its parents, with the subclass entry winning on a repeated name
 * and descriptor.
 */
package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;

import java.util.Map;
import java.util.function.Function;

/**
 * This implements the logic to look for methods that can return elements from collections.
 */
public final class DescriptorFinder extends AbstractMethodFinder<String> {
    public DescriptorFinder(final Function<String, ClassInformation> classLookupCache) {
        super(classLookupCache);
    }

    @Override
    protected final Map<NameAndDescriptor, String> extractMethods(final ClassInformation classInfo) {
        // Filtering first keeps get() off empty values.
        return classInfo.methods.entrySet().stream()
                .filter(entry -> entry.getValue().getterFor.isPresent())
                .collect(CollectorUtils.toMap(Map.Entry::getKey, entry -> entry.getValue().getterFor.get()));
    }
}
