package com.zalviren.cover.events;

/**
 * Mode of test generation.
 */
public enum FuzzTestMode {
    /**
     * This is the only mode, and it is constructed with code 0.
     */
    FUZZTEST(0);

    FuzzTestMode(int code) {
    }
}
