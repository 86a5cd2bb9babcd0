/*
 * Supplies the per-class filter for the base finder, which applies it to a class and then
 * recursively to its parents, keeps the first entry seen for each name and descriptor, and caches
 * the merged map per class and package.
 */
package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This implements the logic to look for methods whose testability category is not {@code NOT_CALLABLE}.
 */
public final class CallableMethodFinder extends AbstractMethodFinder<Void> {
    public CallableMethodFinder(final Function<String, ClassInformation> classLookupCache) {
        super(classLookupCache);
    }

    @Override
    protected final Map<NameAndDescriptor, Void> extractMethods(final ClassInformation classInfo) {
        // Void values carry nothing, so callers read only the key set of the merged map.
        return CollectionUtils.keysToMap(classInfo.methods.entrySet().stream()
                .filter(
                        entry -> !entry.getValue().testability.getCategory()
                                .equals(TestabilityMessage.Category.NOT_CALLABLE))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList()));
    }
}
