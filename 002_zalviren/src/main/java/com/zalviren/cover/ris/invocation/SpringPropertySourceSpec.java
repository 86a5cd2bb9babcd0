/*
 * Pairs a Spring property source type, parsed from its enum constant name, with its value string.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.ris.runtime.Metadata;

public final class SpringPropertySourceSpec {
    public final Metadata.SpringPropertySourceType type;

    public final String value;

    public SpringPropertySourceSpec(String type, String value) {
        // Enum.valueOf needs the exact constant name. Any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.type = Metadata.SpringPropertySourceType.valueOf(type);
        this.value = value;
    }

    @Override
    public final String toString() {
        return String.format("(%s, %s)", type, value);
    }
}
