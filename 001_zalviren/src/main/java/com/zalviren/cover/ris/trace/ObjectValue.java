/*
 * Wraps a recorded plain value, which may be null, and prints it through
 * ValueFormatter.describeLiteral.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import javax.annotation.Nullable;

public class ObjectValue implements Tag {
    @Nullable
    public final Object value;

    public ObjectValue(@Nullable Object value) {
        // Class objects are asserted out, because class values are carried by ClassValue instead.
        assert value == null || value.getClass() != Class.class : "Expected object of a different type than Class";
        this.value = value;
    }

    @Override
    public String describe() {
        return this.toString();
    }

    @Override
    public String toString() {
        return ValueFormatter.describeLiteral(this.value);
    }
}
