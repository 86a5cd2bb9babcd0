package com.zalviren.cover.ris.runtime.shadow;

/**
 * Declares no members, so any class can implement it without adding methods.
 */
public interface Shadow {
}
