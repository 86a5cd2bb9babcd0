/*
 * Shared base for recorded calls. It holds the method signature, argument tags and a bitmask of
 * TapeWriter flags, and leaves the result to subclasses.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import javax.annotation.Nullable;

public abstract class Invocation2 extends Event {
    private int flags;
    public final MethodSignature method;
    public final Tag[] arguments;

    Invocation2(int start, int end, int depth, int tid, long sn, MethodSignature method, @Nullable Tag target, Tag[] arguments, int flags) {
        super(0, 0, 0, tid, sn, target);
        this.method = method;
        this.arguments = arguments;
        this.flags = flags;
    }

    public abstract Tag getResult();

    /**
     * Each query tests one independent bit, so several can be true at once. isStaticCall reads the
     * flag, whereas isStatic checks for a null target.
     */
    public final boolean isThrowing() {
        return (flags & TapeWriter.FLAG_THROWS) != 0;
    }

    public final boolean isStaticCall() {
        return (flags & TapeWriter.FLAG_STATIC) != 0;
    }

    public final boolean isVoid() {
        return (flags & TapeWriter.FLAG_VOID) != 0;
    }
}
