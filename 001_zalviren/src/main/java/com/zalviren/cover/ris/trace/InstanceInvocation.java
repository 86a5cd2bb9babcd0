/*
 * A recorded method call or static initializer run, with an optional target, argument tags and a
 * result tag. When the call threw, the result tag is printed as what was thrown.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.reflect.ReflectionUtils;

import javax.annotation.Nullable;

public class InstanceInvocation extends Invocation2 {
    public Tag result;

    public InstanceInvocation(
            int start,
            int end,
            int depth,
            int threadId,
            long sequenceNumber,
            MethodSignature method,
            @Nullable Tag target,
            Tag[] arguments,
            Tag result,
            int flags
    ) {
        super(0, 0, 0, threadId, sequenceNumber, method, target, arguments, flags);
        this.result = result;
    }

    @Override
    public final Tag getResult() {
        return this.result;
    }

    @Override
    public String toString() {
        // The result is described unconditionally, so it must be non-null even for void or
        // throwing calls.
        String result = this.result.describe();
        String arguments = ReflectionUtils.joinNames(this.arguments);
        // Static events, meaning those with a null target, are named by the method's class;
        // instance events are named by the target's tag.
        String name = this.isStatic() ? this.method.className : this.target.describe();
        if (this.isThrowing()) {
            return String.format("%s.%s(%s) throws %s", name, this.method.methodName, arguments, result);
        }
        return String.format("%s = %s.%s(%s)", result, name, this.method.methodName, arguments);
    }
}
