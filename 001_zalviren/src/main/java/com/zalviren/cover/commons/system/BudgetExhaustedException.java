package com.zalviren.cover.commons.system;

/**
 * An exception that is thrown when a budget has been exhausted.
 */
public final class BudgetExhaustedException extends RuntimeException {
}
