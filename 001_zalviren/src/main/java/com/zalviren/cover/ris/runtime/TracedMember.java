package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.shadow.rule.ExtendedGetterRule;
import com.zalviren.cover.ris.filter.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.Type;

import javax.annotation.Nullable;

/**
 * DTO tracking a member ID in the shadow method or field along with its trace recording settings.
 */
public final class TracedMember {

    /** Internal index of the traced member. */
    public final int index;

    /** Index entry for the shadowed member. */
    public final TraceMember member;

    /** Whether the traced member is a target of recording. */
    public final boolean isTarget;

    /** Whether the owner type of the member is excluded from recording and replacement. */
    public final boolean excludedClass;

    /** Argument array flags. */
    @Nullable
    private boolean[] arrayArgs;

    /** Maximum number of invocations to record. */
    int maxIpm;

    /** Counter for captured method invocations. */
    int invocationCount;

    /** Creates the DTO for a traced method or field. */
    public TracedMember(TraceMember member, int index, boolean isTarget, int maxIpm) {
        // Enforced only with assertions enabled; otherwise a negative value is stored as is.
        assert maxIpm >= 0 : "The max IPM must be a non-negative number";
        this.index = index;
        this.member = member;
        this.isTarget = isTarget;
        // Exclusion depends only on the owner class name.
        excludedClass = ShadowTransformer.isMetadataClass(member.className);

        if (member.kind.isExecutable()) {
            ExtendedGetterRule.isExtendedGetter(member.methodName, member.descriptor);
        }

        this.maxIpm = maxIpm;
        this.invocationCount = 0;
        // Fields carry no argument flags, so arrayArgs is null exactly for FIELD members.
        if (member.kind == MemberKind.FIELD) {
            this.arrayArgs = null;
            final Type type = Type.getType(member.descriptor);
            type.getSort();
        } else {
            // CLINIT, CTOR and METHOD all need a method descriptor starting with '('.
            final Type methodType = Type.getMethodType(member.descriptor);
            final Type[] argumentTypes = methodType.getArgumentTypes();
            // One flag per parameter, true for array parameters; "([ILjava/lang/String;)V" gives
            // [true, false].
            this.arrayArgs = new boolean[argumentTypes.length];
            final Type returnType = methodType.getReturnType();
            returnType.getSort();
            for (int argumentIndex = 0; argumentIndex < arrayArgs.length; argumentIndex++) {
                final Type argumentType = argumentTypes[argumentIndex];
                arrayArgs[argumentIndex] = argumentType.getSort() == Type.ARRAY;
            }
        }
    }

    @Override
    public final String toString() {
        return member + ", target " + isTarget + ", count " + maxIpm;
    }
}
