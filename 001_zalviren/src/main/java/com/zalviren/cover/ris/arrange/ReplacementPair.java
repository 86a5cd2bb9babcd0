package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.ris.stubbing.actions.Requirement;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pairing of original and replacement values.
 */
public class ReplacementPair {
  private ReplacementPair() {

  }

  /**
   * Removes from the input set every invocation that another invocation of the
   * set depends on, until the set no longer changes.
   * @param invocations Set of invocations to reduce
   * @return Invocations that no other remaining invocation depends on.
   */
  public static Set<Invocation2> transitiveClosure(Set<Invocation2> invocations,
      SpringContextModel repository) {
    // Works on a copy, so the caller's set is left unchanged.
    Set<Invocation2> totalDeps = new LinkedHashSet<>(invocations);

    int before, after;
    // Each pass removes every member that some member at the start of the pass depends on, and
    // stops when a pass removes nothing. E.g. {a,b,c} with a→b and b→c: the first pass removes
    // {b,c}, leaving {a}; the second pass removes nothing. The size never grows, so the loop ends.
    do {
      before = totalDeps.size();

      Set<Invocation2> deps = totalDeps
          .stream()
          .flatMap(invocation -> Arrays.stream(repository.ancestorsOf(invocation)))
          .collect(CollectorUtils.toSet());

      totalDeps.removeAll(deps);
      after = totalDeps.size();
    } while (after != before);

    return totalDeps;
  }

  /**
   * Filter out any candidates that are prerequisites of other candidates,
   * until the list no longer changes.
   */
  public static Collection<Requirement> removeDependents(
      Collection<Requirement> aCandidateList, SpringContextModel repository) {
    // The same reduction applied to requirements, matched through their invocation; input order is
    // kept.
    List<Requirement> dependencies = new ArrayList<>(aCandidateList);
    int before;
    do {
      before = dependencies.size();
      Set<Invocation2> deps = dependencies.stream()
          .flatMap(requirement -> Arrays.stream(repository
              .ancestorsOf(requirement.invocation)))
          .collect(CollectorUtils.toSet());
      dependencies = dependencies.stream()
          .filter(requirement -> !deps.contains(requirement.invocation))
      .collect(Collectors.toList());
    } while (before != dependencies.size());
    return dependencies;
  }

  /**
   * Original value.
   */
  private ArgumentFlags original;

  /**
   * Computed replacement value.
   */
  private ArgumentFlags adjusted;

  /**
   * Create a pair of values using a fixed replacement type for the class
   * term.
   * @param originalFlags Template values
   * @param classCandidate Forced value of class term in replacement
   * @return Pair of adjusted and original values
   */
  public static ReplacementPair of(ArgumentFlags originalFlags,
      ClassTypeTerm classCandidate) {

    ArgumentFlags adjusted;
    // For a null candidate or an equal class term, the adjusted value is the original object
    // itself.
    if (classCandidate == null
        || originalFlags.getDefiningType().equals(classCandidate)) {
      adjusted = originalFlags;
    } else {
      adjusted = ArgumentFlags.of(originalFlags.getExecutable(), classCandidate,
          originalFlags.getTypeArguments());
    }

    return new ReplacementPair(originalFlags, adjusted, classCandidate);
  }

  private ReplacementPair(ArgumentFlags originalFlags,
      ArgumentFlags replacementValue, ClassTypeTerm candidate) {

    original = originalFlags;
    adjusted = replacementValue;
  }

  public ArgumentFlags getOriginal() {
    return original;
  }

  public ArgumentFlags getAdjusted() {
    return adjusted;
  }
}
