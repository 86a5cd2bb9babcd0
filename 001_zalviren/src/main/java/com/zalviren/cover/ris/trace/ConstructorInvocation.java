/*
 * A recorded constructor call that also serves as the tag for the object it created. That object
 * is named by the recorded object hash.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.util.StringHelper;

public class ConstructorInvocation extends Invocation2 implements Tag {
    public final int hash;

    public ConstructorInvocation(
            int start,
            int end,
            int depth,
            int threadId,
            long sequenceNumber,
            MethodSignature method,
            Tag[] arguments,
            int hash,
            int flags
    ) {
        super(0, 0, 0, threadId, sequenceNumber, method, null, arguments, flags);
        this.hash = hash;
    }

    /**
     * Returns the invocation itself, so wherever the created object appears as a value it is
     * described by this invocation.
     */
    @Override
    public final Tag getResult() {
        return this;
    }

    @Override
    public String describe() {
        assert !method.className.isEmpty() : "Expected non-empty class name";
        int index = method.className.lastIndexOf('.');
        // Takes the simple class name after the last dot, passes it through
        // StringHelper.lowerFirst, and appends the hash as eight hex digits; for a hash of 26 the
        // suffix is 0000001a.
        String typeName = StringHelper.lowerFirst(method.className.substring(index + 1));
        return String.format("%s%08x", typeName, this.hash);
    }

    @Override
    public String toString() {
        String name = this.describe();
        String arguments = ReflectionUtils.joinNames(this.arguments);
        // A throwing constructor prints its name after "throws" instead of as the target of an
        // assignment.
        if (this.isThrowing()) {
            return String.format("%s(%s) throws %s", this.method.className, arguments, name);
        }
        return String.format("%s = %s(%s)", name, this.method.className, arguments);
    }
}
