package com.zalviren.fuzztest.engine;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.tir.Tir;
import com.zalviren.util.TirUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Queue of actions with per-test budgets and a memory of states that were seen before
 */
public class ActionQueue
{
  static
  {
    LogSupport.getLogger(ActionQueue.class);
  }

  private List<Action> actions = new LinkedList<>();
  /**
   * States are compared through StateKey by their step lists, not by Tir identity.
   */
  private final Set<StateKey> seenStates = new LinkedHashSet<>();
  // budgets: test index --> budget left
  private final Map<Integer, Integer> budgets = new LinkedHashMap<>();

  /**
   * Hashing stops at depth 3, so states that differ only deeper share a hash and are told apart by
   * equals.
   */
  static class StateKey
  {
    private final Tir state;

    public StateKey(final Tir state)
    {
      this.state = state;
    }

    @Override
    public final int hashCode()
    {
      return TirUtils.hashList(state.getStepList().getSteps(), 3);
    }

    @Override
    public final boolean equals(final Object o)
    {
      if(o == null)
      {
        return false;
      }
      // Requires the exact same class, so a subclass key never equals a StateKey.
      if(o.getClass() != this.getClass())
      {
        return false;
      }
      return TirUtils.equalLists(state.getStepList().getSteps(), ((StateKey) o).state.getStepList().getSteps());
    }
  }

  public final void clear()
  {
    actions.clear();
    budgets.clear();

    seenStates.clear();
  }

  public final boolean enqueue(Action action)
  {
    return actions.add(action);
  }

  public final boolean enqueueAll(Collection<Action> extra)
  {
    return actions.addAll(extra);
  }

  public final boolean isEmpty()
  {
    return actions.isEmpty();
  }

  public final int size()
  {
    return actions.size();
  }

  /*
   * pruneToLimit: reduces the size of the ActionQueue by keeping only
   * the top-ranked distinct actions, up to budget of them per original
   * test when budgets exist for two or more tests
   */
  public final void pruneToLimit(int budget)
  {
    // ensure budget is at least 1 for ActionQueue to keep operating:
    final int maxActions = Integer.max(budget, 1);

    // budget here actually only takes effect if there are budgets
    // (for actions) assigned for 2 different original tests or more
    // i.e. if budgets.keySet().size() < 2, we pick the top budget
    // actions from an ordered, distinct list of actions, no
    // budget-per-test in this case
    if (budgets.keySet().size() < 2)
    {
      // Sorting uses Action.compareTo, highest rank first. distinct then keeps the first of
      // equal-step actions, which is the highest ranked.
      this.actions = this.actions.stream()
        .sorted()
        .distinct()
        .limit(maxActions)
        .collect(Collectors.toList());

      return;
    }

    // budgets.keySet().size() >= 2
    // filter out tests where budget is used up
    final Set<Integer> budgetOverUseTests = this.budgets.entrySet().stream()
      .filter(entry -> entry.getValue() <= 0)
      .map(entry -> entry.getKey()).collect(CollectorUtils.toSet());

    // post-action:
    // stream of budgets entrySet -> test i --> test i stream of list actions
    // keeping (up to) #budget top-ranked actions of test i, without over-used
    // tests
    this.actions = this.budgets.entrySet().stream()
      .flatMap(entry -> this.actions.stream()
        .filter(action -> action.getRoot().testIndex == entry.getKey())
        .filter(action -> !budgetOverUseTests.contains(action.getRoot().testIndex))
        .sorted()
        .distinct()
        .limit(maxActions)
      )
     .sorted()
     .distinct()
     .collect(Collectors.toList());
  }

  public final Action dequeue()
  {
    assert !this.actions.isEmpty(): "Action queue expected to be non-empty";

    // Takes the head of the list, which after a prune is the highest-ranked action. One unit is
    // charged to the budget of its root test.
    final Action action = this.actions.remove(0);
    assert action != null: "Action for increasing budget must be non-null";
    final InitialAction rootAction = action.getRoot();

    assert rootAction != null: "Root action for increasing budget must be non-null";

    assert this.budgets.containsKey(rootAction.testIndex):
    "Root action " + rootAction + " expected to have a budget";

    // The budget may reach zero or go below it. While two or more tests have budgets, pruneToLimit
    // then drops that test's actions.
    this.budgets.put(rootAction.testIndex,
        this.budgets.get(rootAction.testIndex) - 1);

    return action;
  }

  public final boolean markSeen(Tir currentState)
  {
    // Returns false if an equal state was already marked.
    return seenStates.add(new StateKey(currentState));
  }

  public final void addBudget(InitialAction rootAction, int amount)
  {
    // Zero or negative amounts are ignored, so this method only ever increases a budget.
    if (amount <= 0)
    {
      return;
    }

    assert rootAction != null: "Root action for increasing budget must be non-null";

    if(this.budgets.containsKey(rootAction.testIndex))
    {
      final Integer budget = this.budgets.get(rootAction.testIndex);
      this.budgets.put(rootAction.testIndex, budget + amount);
    }
    else
    {
      this.budgets.put(rootAction.testIndex, amount);
    }
  }
}
