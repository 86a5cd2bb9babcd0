/*
 * Keeps only the methods of one class whose synthetic flag is set, with Void values, as one layer
 * of the base finder's cached walk from the class through its parents; Object, Enum and unknown
 * classes add nothing.
 */
package com.zalviren.lookup;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This implements the logic to look for methods flagged as synthetic.
 */
public final class FlaggedMethodFinder extends AbstractMethodFinder<Void> {
    /**
     * The base finder treats a null result from this lookup as an unknown class and skips it.
     */
    public FlaggedMethodFinder(final Function<String, ClassInformation> classLookupCache) {
        super(classLookupCache);
    }

    @Override
    protected final Map<NameAndDescriptor, Void> extractMethods(final ClassInformation classInfo) {
        return CollectionUtils.keysToMap(classInfo.methods.entrySet().stream()
                .filter(
                        entry -> entry.getValue().synthetic)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList()));
    }
}
