/*
 * Pairs a resource kind with a string value.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.runtime.Metadata;

public final class MetadataEntry {
    public final Metadata.ResourceKind kind;
    public final String value;

    public MetadataEntry(String kind, String value) {
        // valueOf is case sensitive and throws IllegalArgumentException when no constant has that
        // name.
        this.kind = Metadata.ResourceKind.valueOf(kind);
        this.value = value;
    }

    @Override
    public final String toString() {
        return String.format("(%s, %s)", this.kind, this.value);
    }
}
