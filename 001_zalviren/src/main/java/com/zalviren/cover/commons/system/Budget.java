package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class holding a budget quantity, which can be consumed or drained.
 */
public final class Budget {
    private final AtomicInteger budgetLeft;

    /**
     * Create a {@link Budget} instance.
     *
     * @param initialBudget the initial amount of budget.
     */
    public Budget(int initialBudget) {
        budgetLeft = new AtomicInteger(initialBudget);
    }

    /**
     * Reduce budget by one.
     *
     * @throws BudgetExhaustedException if this budget is exhausted.
     */
    public final void consume() {
        consume(1);
    }

    /**
     * Reduce budget by the specified number of steps.
     *
     * @param step the value of the reduction.
     * @throws BudgetExhaustedException if this budget is exhausted.
     */
    public final void consume(int step) {
        // Reaching exactly 0 does not throw. Once the budget is at or below 0, the value is pinned
        // to -1 and every later call throws. With 2 left, consume(3) gives -1 and throws.
        if (budgetLeft.updateAndGet(v -> v <= 0 ? -1 : v - step) < 0) {
            throw new BudgetExhaustedException();
        }
    }

    /**
     * Drain the budget up to the given budget amount.
     *
     * @param maxAmount the maximum amount to try to take from the budget.
     * @return the true amount of budget drained.
     */
    public final int drainUpTo(int maxAmount) {
        // Never takes more than is left. With 5 left, drainUpTo(8) returns 5; an exhausted budget
        // at -1 returns 0.
        int amountDrained = Integer.min(maxAmount, budgetLeft.getAndUpdate(v -> {
            int d = Integer.min(maxAmount, v);
            return d < 0 ? v : v - d;
        }));
        if (amountDrained < 0) {
            return 0;
        }
        return amountDrained;
    }

    @Override
    public final String toString() {
        return "{budget left: " + budgetLeft + "}";
    }
}
