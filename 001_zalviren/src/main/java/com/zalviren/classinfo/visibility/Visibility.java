package com.zalviren.classinfo.visibility;

import javax.annotation.Nullable;

/**
 * Visibility of a class, ordered from most to least restricted: private, package-private and public. Merging two
 * visibilities keeps the more restricted one.
 */
public enum Visibility {
    PRIVATE,
    PACKAGE,
    PUBLIC;

    final Visibility merge(final @Nullable Visibility other) {
        if (other == null) {
            return this;
        }
        // Constant order is the restriction order: the lower ordinal wins, so PUBLIC merged with
        // PACKAGE gives PACKAGE.
        return Visibility.values()[Integer.min(this.ordinal(), other.ordinal())];
    }
}
