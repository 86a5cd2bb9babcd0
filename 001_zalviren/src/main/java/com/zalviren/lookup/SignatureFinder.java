/*
 * Maps each method of one class that has a setterFor value to that value; the base finder merges
 * the maps of the class and its parents, keeping the first entry found, which comes from the class
 * nearest the start of the walk.
 */
package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;

import java.util.Map;
import java.util.function.Function;

/**
 * This implements the logic to look for setter methods.
 */
public final class SignatureFinder extends AbstractMethodFinder<String> {
    public SignatureFinder(final Function<String, ClassInformation> classLookupCache) {
        super(classLookupCache);
    }

    @Override
    protected final Map<NameAndDescriptor, String> extractMethods(final ClassInformation classInfo) {
        // Only entries with a present setterFor reach get().
        return classInfo.methods.entrySet().stream()
                .filter(entry -> entry.getValue().setterFor.isPresent())
                .collect(CollectorUtils.toMap(Map.Entry::getKey, entry -> entry.getValue().setterFor.get()));
    }
}
