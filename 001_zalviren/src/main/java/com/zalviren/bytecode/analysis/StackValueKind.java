package com.zalviren.bytecode.analysis;

import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import javax.annotation.Nullable;

/**
 * Helper class for tracking the run-time values present on the operand stack, and associated with
 * local variables.
 *
 */
public enum StackValueKind implements Value {
    /**
     * TOP stands for an unknown or conflicting value. Only SIZE2 occupies two slots.
     */
    TOP,
    SIZE1,
    SIZE2 {
        @Override
        public int getSize() {
            return 2;
        }
    },
    GET_STATIC_OR_NEW,
    NULL,
    ;

    /**
     * Joins two kinds. A null or equal other returns this, and a size mismatch gives TOP. For
     * example, NEW with NULL gives NULL, and SIZE1 with GET_STATIC_OR_NEW gives GET_STATIC_OR_NEW.
     */
    StackValueKind mergeWith(@Nullable StackValueKind other) {
        if (this != other && other != null) {
            if (this.getSize() != other.getSize()) {
                return TOP;
            }
            if (this != TOP && other != TOP) {
                if (this != NULL && other != NULL) {
                    // cannot tell NEW & GET_STATIC from each other
                    return GET_STATIC_OR_NEW;
                }
                return NULL;
            }
            return TOP;
        }
        return this;
    }

    @Override
    public int getSize() {
        return 1;
    }
}
