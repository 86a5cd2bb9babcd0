/*
 * Declares private helpers for expiry values and elapsed ages over Duration, Instant and raw
 * Optional. Every body runs throw null, which raises a NullPointerException, and none of them
 * calls another.
 */
package com.zalviren.intellij.plugin.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Stub whose members always throw.
 */
public final class CacheExpiry {

    private Optional defaultExpiry() {
        throw null;
    }

    private Optional expiryFor(final Duration age) {
        throw null;
    }

    private Duration ageOf(final Instant lastEviction) {
        throw null;
    }

    private Optional nextExpiry(final Duration defaultExpiry) {
        throw null;
    }

    private Duration elapsed(final Instant now) {
        throw null;
    }
}
