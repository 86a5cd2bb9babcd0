package com.zalviren.fuzztest.stubs;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.fuzztest.generators.FieldValueSpec;
import com.zalviren.fuzztest.generators.RankedValue;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Checks performed on values / types. */
public class TypeChecks {
    static {
        LogSupport.getLogger(TypeChecks.class);
    }

    /**
     * Not instantiable; static checks only.
     */
    private TypeChecks() {}

    /**
     * Resolves each provided value into members. A member's rank becomes its own rank plus the
     * value's rank: a value ranked 5 with a member ranked 3 gives 8. Output follows value order,
     * then member order.
     */
    private static List<RankedMember> expandCandidates(
        final TypeDescriptor2 type,
        final ValueProvider provider,
        final MemberProvider members,
        final ValueRequest current) {
        final List<RankedValue> fields =
            provider.provide(
                type,
                FieldValueSpec.builder(current.getProvider())
                    .withContext(current.getContext())
                    .withTypeRef(current.getScope())
                    .build());
        final List<RankedMember> accumulator = new ArrayList<>();
        for (final RankedValue field: fields) {
            final List<RankedMember> resolved = members.resolveMembers(field.value, current);
            for (final RankedMember singular: resolved) {
                accumulator.add(singular.withRank(singular.rank + field.rank));
            }
        }
        return accumulator;
    }

    /**
     * Find candidate members for the value of a field.
     * @param field the target field
     * @param parent ActStep that creates the reference to be used as object whose field is accessed
     * @param provider copy of the value providers
     * @param members copy of the members provider
     * @param current call state
     * @return candidate members
     */
    public static List<RankedMember> candidatesForField(
        final Field field,
        final ActStep parent,
        final ValueProvider provider,
        final MemberProvider members,
        final ValueRequest current) {
        // Index one below the current request. The request is labelled with the field name and
        // valued with the constructor signature of the parent type's simple name.
        final ValueRequest innerState =
            ValueRequest.builder(
                current.getIndex() - 1,
                current.getProvider())
                .setValue(
                    MethodSignature.forNameAndDescriptor(
                        TypeTerms.getSimpleName(parent.getType()),
                        NameAndDescriptor.CONSTRUCTOR))
                .setLabel(field.getName())
                .setContext(current.getContext())
                .build();
        // Asserts run only with -ea; without them a non-class type fails at the cast below with
        // ClassCastException.
        assert parent.getType() instanceof ClassTypeTerm : "expected ClassTypeTerm, but got " + parent.getType();
        // The field type is resolved against the parent's class type term rather than taken from
        // the raw field declaration.
        final TypeDescriptor2 type = TypeTerms.getFieldType((ClassTypeTerm) parent.getType(), field);
        return expandCandidates(type, provider, members, innerState);
    }

    /** Return true if the class declares no methods and has only a single no-arg constructor. */
    public static boolean hasOnlyDefaultConstructor(final Class<?> type) {
        // Returns false, the fallback, when the check cannot complete, such as on a linkage error
        // absorbed by AbsorbLinkageErrors.
        return SafeExecutor
            .run(
                () -> {
                    final List<Constructor<?>> constructors = ReflectionUtils.getConstructorsSorted(type);
                    // The predicate accepts every method, so any declared method at all makes the
                    // result false.
                    final boolean noMethods = !ReflectionUtils.anyDeclaredMethodMatches(type, tst -> true);
                    return noMethods
                        && constructors.size() == 1
                        && constructors.get(0).getParameterCount() == 0;
                },
                AbsorbLinkageErrors::run,
                false);
    }

    /**
     * @param type target class
     * @return true if the class has a constructor taking a single String
     */
    public static boolean hasStringConstructor(final TypeDescriptor2 type) {
        return SafeExecutor.run(
            () -> ReflectionUtils
                .anyConstructorMatches(type.getJavaClass().get(),
                    constructor -> {
                        // Only a constructor with exactly one String parameter counts; one taking
                        // a String plus other parameters does not.
                        if (constructor.getParameterCount() == 1
                            && constructor.getParameterTypes()[0].equals(String.class)) {
                            return true;
                        }
                        return false;
                    }),
                AbsorbLinkageErrors::run,
                false);
    }

    /** Check to see if the class has a valueOf(String) method returning the class itself. */
    public static boolean hasValueOfMethod(final TypeDescriptor2 type) {
        return SafeExecutor.run(
            () -> {
                // Non-class types are rejected without reflection.
                if (!(type instanceof ClassTypeTerm)) {
                    return false;
                }
                // Only methods declared on the class itself are seen; an inherited valueOf is
                // ignored. The return type must equal the class exactly, so a subclass return type
                // does not count.
                final Method valueOf = ((ClassTypeTerm) type).getTypeClass().getDeclaredMethod("valueOf", String.class);
                return valueOf.getReturnType().equals(((ClassTypeTerm) type).getTypeClass());
            },
            AbsorbLinkageErrors::run,
            false);
    }
}
