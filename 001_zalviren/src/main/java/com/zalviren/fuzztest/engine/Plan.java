package com.zalviren.fuzztest.engine;

import com.zalviren.tir.Tir;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Plan encodes the next steps to perform: a new state, specified in "state",
 * new actions, specified in "actions", or both.
 */
public final class Plan
{
  /**
   * A shared plan with no new state and no actions.
   */
  public static final Plan EMPTY = new Plan(Optional.empty(), Collections.emptyList());
  public final Optional<Tir> state;
  public final Collection<Action> actions;

  public Plan(Tir state)
  {
    this(Optional.of(state), Collections.emptyList());
  }

  public Plan(Collection<Action> actions)
  {
    this(Optional.empty(), actions);
  }

  public Plan(Tir state, Collection<Action> actions)
  {
    this(Optional.of(state), actions);
  }

  /**
   * Every public constructor ends here. The actions collection is stored as given, without a copy.
   */
  private Plan(Optional<Tir> state, Collection<Action> actions)
  {
    this.state = state;
    this.actions = actions;
  }
}
