/*
 * Queues fuzzing actions and tracks a budget for each root action, keyed by root id. takeNext
 * removes the head action and charges one unit to its root, and increaseBudget tops budgets up.
 * truncate trims the queue in sorted order, per root once two or more roots have budgets, and
 * drops roots whose budget is spent. addKey records values by content, and clear empties the
 * queue, budgets and keys together.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.typeutil.MapAccessRule;
import com.zalviren.tir.Value;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ActionBudgetQueue {

  /** Key that compares values by the list of their content. */
  static final class ActionKey {
    private final Value value;

    public ActionKey(Value value) {
      this.value = value;
    }

    @Override
    public final int hashCode() {
      return MapAccessRule.combineHash(value.getContent().asList(), 3);
    }

    @Override
    public final boolean equals(Object other) {
      if (other == null) {
        return false;
      }
      if (other.getClass() != getClass()) {
        return false;
      }
      return MapAccessRule.equalLists(value.getContent().asList(), ((ActionKey) other).value.getContent().asList());
    }
  }

  /**
   * Not final because truncate replaces the LinkedList with a new list from the stream collector.
   */
  private List<Action> actions;

  private final Set<ActionKey> keys;

  /**
   * Maps root id to remaining budget; it can reach zero or below, since takeNext decrements
   * without a floor.
   */
  private final Map<Integer, Integer> budgets;

  public final void clear() {
    actions.clear();
    budgets.clear();
    keys.clear();
  }

  public final boolean addAction(Action action) {
    return actions.add(action);
  }

  public final boolean addAllActions(Collection<Action> collectionToMerge) {
    return actions.addAll(collectionToMerge);
  }

  public final boolean isEmpty() {
    return actions.isEmpty();
  }

  public final int size() {
    return actions.size();
  }

  /**
   * Keeps at most the given number of actions (at least one); with several root actions,
   * that many per root action whose budget is not used up.
   */
  public final void truncate(int newSize) {
    // A size below one is raised to one, so truncate(0) still keeps one action per list.
    final int limit = Integer.max(newSize, 1);
    if (budgets.keySet().size() < 2) {
      actions = actions.stream().sorted().distinct().limit(limit).collect(Collectors.toList());
      return;
    }
    // Roots with a budget of zero or less lose all their actions. Example: with limit 2, root 1 at
    // budget 3 and root 2 at 0, at most two actions of root 1 remain.
    final Set<Integer> allSaturatedBudgets = budgets
              .entrySet()
              .stream()
              .filter(
                  entry -> entry.getValue() <= 0
              )
              .map(
                  entry -> entry.getKey()
              )
              .collect(
                  CollectorUtils.toLinkedSet()
              );
    // Buckets follow budget insertion order, and the final sort and distinct merge them; actions
    // whose root has no budget entry match no bucket and are discarded.
    actions =
        budgets
            .entrySet()
            .stream()
            .flatMap(
                entry -> actions
                      .stream()
                      .filter(action -> action.getRoot().id == entry.getKey())
                      .filter(action -> !allSaturatedBudgets.contains(action.getRoot().id))
                      .sorted()
                      .distinct()
                      .limit(limit)
            )
            .sorted()
            .distinct()
            .collect(
                Collectors.toList()
            );
  }

  public final Action takeNext() {
    assert !actions.isEmpty() : "Action queue expected to be non-empty";
    Action result = actions.remove(0);
    final Action action = result;
    assert action != null : "Action for increasing budget must be non-null";
    final com.zalviren.fuzztest.action.model.RootAction actionRoot = action.getRoot();
    assert actionRoot != null : "Root action for increasing budget must be non-null";
    assert budgets.containsKey(actionRoot.id) :
        "Root action "
        + actionRoot
        + " expected to have a budget";
    // With assertions disabled, a root missing from budgets makes this unboxing throw
    // NullPointerException after the action has already been removed.
    budgets.put(actionRoot.id, budgets.get(actionRoot.id) - 1);
    return result;
  }

  public final boolean addKey(Value key) {
    return keys.add(new ActionKey(key));
  }

  public final void increaseBudget(final com.zalviren.fuzztest.action.model.RootAction actionRoot, final int budget) {
    // Non-positive amounts return before the null check, so they are ignored even for a null root.
    if (budget <= 0) {
      return;
    }
    assert actionRoot != null : "Root action for increasing budget must be non-null";
    if (budgets.containsKey(actionRoot.id)) {
      Integer previousBudget = budgets.get(actionRoot.id);
      budgets.put(actionRoot.id, previousBudget.intValue() + budget);
    } else {
      budgets.put(actionRoot.id, budget);
    }
  }

  /**
   * Insertion-ordered collections make the budget iteration in truncate follow the order in which
   * roots first received a budget.
   */
  public ActionBudgetQueue() {
    this.actions = new LinkedList<>();
    this.keys = new LinkedHashSet<>();
    this.budgets = new LinkedHashMap<>();
  }

  static {
    LogConfig.getLoggerFor(ActionBudgetQueue.class);
  }
}
