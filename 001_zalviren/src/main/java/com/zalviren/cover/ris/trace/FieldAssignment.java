/*
 * Records one write of a value to a field, with a null target when the field is static.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.FieldReference;

import javax.annotation.Nullable;

public final class FieldAssignment extends Event {
    public final FieldReference field;
    public Tag value;

    FieldAssignment(int startIndex, int endIndex, int depth, int threadId, long sequenceNumber, FieldReference field, @Nullable Tag target, Tag value) {
        super(0, 0, 0, threadId, sequenceNumber, target);
        this.field = field;
        this.value = value;
    }

    @Override
    public String toString() {
        // A static assignment prints the field's class name where an instance assignment would
        // print the target's tag.
        String targetName = this.target == null ? this.field.getClassName() : this.target.describe();
        return String.format("%s.%s = %s", targetName, this.field.getFieldName(), this.value.describe());
    }
}
