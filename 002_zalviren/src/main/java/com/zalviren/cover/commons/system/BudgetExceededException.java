package com.zalviren.cover.commons.system;

/**
 * To reduce the amount of overhead, the exception itself is stateless.
 * When this exception is thrown by a {@link Budget}, it indicates that
 * it ran out of budget.
 *
 * @see Budget
 */
@SuppressWarnings("serial")
public final class BudgetExceededException extends RuntimeException {}
