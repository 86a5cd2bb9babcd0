/*
 * Runs rules in dependency order over one FactStore. The constructor maps every provided fact to
 * its single provider and asserts that each required fact has one. execute then keeps taking the
 * head of the pending queue, pushes the unfinished providers of its missing facts in front of it,
 * and runs it once nothing is left ahead of it. After each apply it checks and logs the provided
 * facts and reports optional facts with values to the FactListener, and cancel stops the loop
 * between rules.
 */
package com.zalviren.cover.commons.i;

import com.zalviren.cover.commons.cancel.Cancellable2;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class RuleEngine<Listener> implements Cancellable2 {
  private static final Logger logger =
      com.zalviren.cover.logging.LogConfig.getLoggerFor(RuleEngine.class);
  private final Deque<Rule<? super Listener>> pending;
  /**
   * Rules that ran, were skipped by isComplete, or were dropped as impossible.
   */
  private final Set<Rule<? super Listener>> completed = new LinkedHashSet<>();
  private final Map<Fact<?>, Rule<? super Listener>> providers = new LinkedHashMap<>();
  private volatile boolean stopped = false;
  private final FactListener listener;

  public RuleEngine(List<Rule<? super Listener>> rules, FactListener listener) {

    pending = new LinkedList<>(rules);

    // Validate no 2 rules provide the same fact.
    for (Rule<? super Listener> rule : rules) {
      for (Fact fact : rule.getProvided()) {
        assert !providers.containsKey(fact)
            : String.format(
                "Fact %s provided by two providers %s and %s", fact, rule, providers.get(fact));
        // With assertions disabled a duplicate provider overwrites the earlier one, so the last
        // listed rule wins.
        providers.put(fact, rule);
      }
    }

    // Check that every requirement is provided by someone.
    for (Rule<? super Listener> rule : rules) {
      for (Fact fact : rule.getRequired()) {
        assert providers.containsKey(fact)
            : String.format("Fact %s required by %s is never provided", fact, rule);
      }
    }
    this.listener = listener;
  }

  public final void execute(FactStore store, Listener ruleListener) {
    // factLogging only chooses whether a failed fact's trace line also passes the throwable.
    boolean factLogging = !com.zalviren.cover.logging.LogConfig.currentLevel().isGreaterOrEqual(com.zalviren.cover.logging.LogLevel.DEBUG);

    StopWatch timer = StopWatch.createStarted();

    int size = pending.size();

    // Example: with pending [C, A, B], C missing a fact from B and B missing one from A, the queue
    // becomes [B, C, A], then [A, B, C]; A runs, then B, then C. This needs requirement chains to
    // be acyclic.
    while (!pending.isEmpty() && !stopped) {

      // Check the pending rules in order, pulling one out that can run and executing it
      Rule<? super Listener> rule = pending.getFirst();

      Set<Rule<? super Listener>> requires = new LinkedHashSet<>();

      boolean impossible = false;

      for (Fact fact : rule.getRequired()) {
        if (!fact.getResult(store).isPresent()) {

          Rule<? super Listener> requirement = providers.get(fact);
          assert requirement != null
              : "Rule " + rule + " requires fact " + fact + " not provided anywhere";

          // A completed provider that left the fact unset will never set it, so this rule can't
          // run either.
          if (completed.contains(requirement)) {
            impossible = true;
          } else {
            requires.add(requirement);
          }
        }
      }

      Set<Rule<? super Listener>> predecessors = impossible ? null : requires;

      if (predecessors == null) {
        logger.trace("  dependent on provably failed");

        // This rule will never run.
        // Remove it from the pending queue and mark it completed, so rules that
        // depend on it are given up as well.
        completed.add(rule);
        pending.remove(rule);

      } else {
        pending.removeAll(predecessors);
        // addFirst puts each predecessor ahead of the rule; if any were added, the head changes
        // and the next pass examines that provider instead.
        predecessors.forEach(pending::addFirst);

        if (pending.getFirst() == rule) {
          StopWatch ruleTimer = StopWatch.createStarted();

          logger.trace("  ready");

          // A rule whose declared value or error facts aren't all grounded is not applied, yet it
          // is still marked completed below, so its provided facts stay unset and its dependents
          // become impossible.
          if (rule.isComplete(store)) {
            logger.debug("Applying rule {}", rule);

            rule.apply(store, ruleListener);
            
            List<Fact<?>> missingFacts =
                rule.getProvided().stream()
                    .filter(fact -> !fact.getResult(store).isPresent())
                    .collect(Collectors.toList());

            assert missingFacts.isEmpty()
                : "Rule "
                    + rule
                    + " did not provide facts: "
                    + missingFacts.stream().map(Fact::toString).collect(Collectors.joining(", "));

            rule.getProvided().stream()
                .filter(fact -> fact.getResult(store).isPresent())
                .forEach(
                    fact -> {
                      if (fact.getValue(store).isPresent()) {
                        Object value = fact.getValue(store).get();
                        logger.trace("Produced fact {} with value {}", fact, value);
                      } else {
                        Throwable e = fact.getError(store).get();
                        // When the throwable is passed as an extra last argument, SLF4J logs it
                        // with its stack trace as well as filling the two placeholders.
                        if (factLogging && e.getStackTrace() != null && e.getStackTrace().length > 0) {
                          logger.trace(
                              "Failed fact {} threw {}",
                              fact,
                              e.getClass().getSimpleName(),
                              fact.getError(store).get());
                        } else {
                          logger.trace(
                              "Failed fact {} threw {}",
                              fact,
                              fact.getError(store).get().getClass().getSimpleName());
                        }
                      }
                      // Only optional facts holding a value reach the listener; since such a fact
                      // has no error, getMessage formats the value with the fact's formatter.
                      if(fact.getValue(store).isPresent() && fact.isOptional()){
                          if(listener!=null){
                            listener.onFact(fact,fact.getMessage(store));
                          }
                      }
                    });
          }

          completed.add(rule);
          pending.removeFirst();

          ruleTimer.stop();
          logger.debug(
              "{} ran in {}ms", rule, ruleTimer.getTime(TimeUnit.MILLISECONDS));
        }

        // Logs the queue size before and after this pass, then keeps the new size for the next
        // one.
        logger.trace("Executed: {} / {}", size, pending.size());
        size = pending.size();
      }
    }

    logger.debug("RuleEngine ran in {}ms", timer.getTime(TimeUnit.MILLISECONDS));
  }

  @Override
  public void cancel() {
    // Volatile, so a cancel from another thread is seen at the next loop check; the rule currently
    // in apply still finishes.
    stopped = true;
  }
}
