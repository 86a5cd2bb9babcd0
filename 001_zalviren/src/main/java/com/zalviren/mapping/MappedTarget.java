package com.zalviren.mapping;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Encapsulation of unified, mapped class information.
 *
 */
public class MappedTarget {
    /**
     * Linked hash sets ignore a repeated method or field and keep first-insertion order.
     */
    public static final class MemberSets {
        public final Collection<NameAndDescriptor> methods = new LinkedHashSet<>();
        public final Collection<NameAndDescriptor> fields = new LinkedHashSet<>();
    }

    /**
     * Every field is final and set as passed. The constructor makes no null checks.
     */
    public final MappedClass mappedClass;
    public final String className;
    public final TypeDescriptor2 typeInfo;
    public final boolean isInstrumented;

    /**
     * Constructor for MappedTarget.
     *
     * @param mappedClass a mapped class object
     * @param className name of the class
     * @param typeInfo deduced type information
     * @param isInstrumented is this type instrumented
     */
    public MappedTarget(
            MappedClass mappedClass,
            String className,
            TypeDescriptor2 typeInfo,
            boolean isInstrumented) {
        this.mappedClass = mappedClass;
        this.className = className;
        this.typeInfo = typeInfo;
        this.isInstrumented = isInstrumented;
    }
}
