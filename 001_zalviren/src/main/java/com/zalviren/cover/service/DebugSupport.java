package com.zalviren.cover.service;

import com.zalviren.cover.logging.LogSupport;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Debug-mode support for processes.
 *
 * @param <Client> Type of the service process.
 */
public abstract class DebugSupport<Client> {
    @SuppressWarnings("unused")
    private static final Logger log = LogSupport.getLogger(DebugSupport.class);

    /**
     * Connection timeout used in debug mode.
     */
    private static final Duration debugConnectTimeout = Duration.ofMinutes(30);

    /**
     * Get timeout used in debug mode.
     */
    private static final Duration debugGetTimeout = Duration.ofMinutes(30);

    /**
     * Any set value enables debug mode; only presence of the variable is checked.
     */
    public static boolean isDebugEnabled() {
        return debugEnv.isPresent();
    }

    /**
     * Read once when the class initializes, so later changes to the environment are not seen.
     * System.getenv returns null when unset, giving an empty Optional.
     */
    private static final Optional<String> debugEnv = Optional.ofNullable(System.getenv("DIFFBLUE_SERVICE_DEBUG"));
}
