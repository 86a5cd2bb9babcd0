/*
 * Records one field write, carrying the call metadata held by Record plus the written field and
 * its value.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.reflect.FieldRef;

import javax.annotation.Nullable;

public final class FieldAssignment extends Record {
    public final FieldRef field;
    public TapeValue value;

    FieldAssignment(int methodId, int callerId, int depth, int threadId, long time, FieldRef field, @Nullable TapeValue receiver, TapeValue value) {
        super(methodId, callerId, depth, threadId, time, receiver);
        this.field = field;
        this.value = value;
    }

    @Override
    public final String toString() {
        // A null receiver means a static write, so the field's class name stands in for the
        // instance.
        final String target = (receiver == null) ? field.getClassName() : receiver.describe();
        return String.format("%s.%s = %s", target, field.getFieldName(), value.describe());
    }
}
