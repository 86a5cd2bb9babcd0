/*
 * Holds one fuzzing step: a Tir state with its lineage (test index, parent, generation, root
 * original test) and a rank, which subclasses turn into a Plan through createPlan. Equality and
 * hashing look only at the Tir's step list, and ordering puts higher ranks first, so ActionQueue's
 * sorted().distinct() keeps the best-ranked action for each distinct state.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.util.TirUtils;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class Action implements Comparable
{
  protected final ClassLoaderProvider context;
  protected final int cost;
  protected final Tir tir;
  protected final int testIndex;
  protected final int generation;
  protected final int parentIndex;

  // Keep track of what original test this action originated from
  @Nullable
  protected final InitialAction root;

  protected final int rank;
  protected final int weight;
  protected final Map<Integer, Integer> budgets;

  protected Action(ClassLoaderProvider context, Tir state,
       int index, int generation, int parentTestId, @Nullable InitialAction root,
       int cost, int score, int weight, Map<Integer, Integer> budgets)
  {
    this.context = context;
    this.tir = state;
    this.testIndex = index;
    this.generation = generation;
    this.parentIndex = parentTestId;
    this.root = root;
    this.cost = cost;
    this.rank = score;
    this.weight = weight;
    this.budgets = budgets;
  }

  public abstract Plan createPlan(int currentGeneration);

  public final int getCost()
  {
    return cost;
  }

  public final Tir getState()
  {
    return tir;
  }

  public final int getGeneration()
  {
    return generation;
  }

  /**
   * A null root marks an action that is itself an original test, so it is returned as its own
   * root; the assertion checks that it is an InitialAction.
   */
  public final InitialAction getRoot()
  {
    if (root == null)
    {
      assert this instanceof InitialAction: "Root action expected to be InitialAction";
      return (InitialAction) this;
    }
    else
    {
      return root;
    }
  }

  public final Map<Integer, Integer> getBudgets()
  {
    return budgets;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(getClass().getSimpleName());
    buf.append("(rank=").append(this.rank).append(") ");
    buf.append("in test ").append(this.testIndex);
    buf.append(" parent ").append(this.parentIndex);
    buf.append(" generation ").append(this.generation);
    buf.append(" root ").append(getRoot().testIndex);
    appendDetails(buf);
    return buf.toString();
  }

  protected void appendDetails(StringBuilder buf)
  {
  }

  @Override
  public boolean equals(final Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    if(this.getClass() != obj.getClass())
    {
      return false;
    }
    Action other = (Action) obj;
    // Rank, generation, lineage and budgets are ignored, so two actions with equal step lists are
    // equal even if their ranks differ.
    return TirUtils.equalLists(this.tir.getStepList().getSteps(), other.tir.getStepList().getSteps());
  }

  @Override
  public int hashCode()
  {
    // Uses the same depth-3 list hash as ActionQueue.StateKey, over the same step list that equals
    // compares.
    return TirUtils.hashList(tir.getStepList().getSteps(), 3);
  }

  @Override
  public int compareTo(Object o)
  {
    Action action = (Action) o;
    // Negated so that sorting is descending: ranks 5 and 2 give compare 1, negated to -1, so rank
    // 5 comes first.
    return -Integer.compare(this.rank, action.rank);
  }
}
