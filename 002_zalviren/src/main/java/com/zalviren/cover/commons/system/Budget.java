package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicInteger;

/** A resource budget */
public class Budget {

  private final AtomicInteger remaining;

  /** Create a new budget
   *
   * @param remainingBudgets The number of units remaining in the budget
   */
  public Budget(int remainingBudgets) {
    this.remaining = new AtomicInteger(remainingBudgets);
  }

  /**
   * Remove a unit from the budget.
   *
   * @throws BudgetExceededException when the budget is exceeded.
   *                                 Once a {@link BudgetExceededException} has
   *                                 been thrown, it will always throw {@link BudgetExceededException}
   *                                 when called in the future.
   */
  public final void consumeOne() {
    consume(1);
  }

  /**
   * Remove units from the budget.
   *
   * @throws BudgetExceededException when the budget is exceeded.
   *                                 Once a {@link BudgetExceededException} has
   *                                 been thrown, it will always throw {@link BudgetExceededException}
   *                                 when called in the future.
   * @param units the number of units that should be consumed
   */
  public final void consume(final int units) {
    // Once remaining reaches 0 or less, it is pinned at -1 and every later call throws, even
    // consume(0). For example, starting at 2, consume(2) leaves 0 without throwing, and the next
    // call sets -1 and throws.
    int newRemaining = remaining.updateAndGet(remaining -> {
      if (remaining <= 0) {
        return -1;
      }
      return remaining - units;
    });

    // A negative units value raises remaining instead of lowering it.
    boolean budgetExceeded = newRemaining < 0;
    if (budgetExceeded) {
      throw new BudgetExceededException();
    }
  }

  /**
   * Attempt to reduce units from this budget. The value consumed for
   * units is at most the number of units in the budget.
   *
   * @param units the desired number of units to consume from budget
   * @return number of units actually consumed from budget
   */
  public final int consumeUpTo(final int units) {
    // With remaining 5 and units 8, this consumes 5 and leaves 0. When remaining is -1, min is
    // negative and nothing is consumed.
    int min = Integer.min(units, remaining.getAndUpdate(v -> {
      int d = Integer.min(units, v);
      return d < 0 ? v : v - d;
    }));
    if (min < 0) {
      return 0;
    }
    return min;
  }

  @Override
  public String toString() {
    // Concatenation prints the AtomicInteger's current value.
    return "{budget left: " + this.remaining + "}";
  }
}
