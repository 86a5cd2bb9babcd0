package com.zalviren.tir.types.unification;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.term.Substitution;
import com.zalviren.tir.types.unification.terms.BindingException;
import com.zalviren.tir.unification.Constraint;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Collects type constraints and solves them (through {@link com.zalviren.tir.unification.Unifier})
 * into a substitution of the variables they hold.
 */
public class Unifier {
  private static final Logger LOG = LogSupport.getLogger(Unifier.class);

  private final UnificationContext context;
  private final List<TypeConstraint> constraints = new ArrayList<>();
  private Optional<Substitution> solution = Optional.empty();

  public Unifier(UnificationContext context) {
    this.context = context;
  }

  /** A unifier that looks implementations of a named type up with typeLookup. */
  public Unifier(Function<String, Stream<Class<?>>> typeLookup) {
    this(UnificationContext.create(typeLookup));
  }

  /**
   * A unifier that looks implementations of a named type up in the index (the public instantiable
   * ones) and loads them with classLoader.
   */
  public Unifier(ClassInfoIndex index, ClassLoader classLoader) {
    this(name -> index.findAssignable(name, "").stream()
        .map(info -> info.name)
        .flatMap(ClassLoaderLookup.lookupIn(classLoader)));
  }

  public void add(TypeConstraint constraint) {
    constraints.add(constraint);
  }

  public void add(List<? extends TypeConstraint> constraints) {
    this.constraints.addAll(constraints);
  }

  /** Adds the constraints and solves all that were added. */
  public void unify(List<? extends TypeConstraint> constraints) {
    add(constraints);
    solve();
  }

  /**
   * Solves the constraints added so far.
   *
   * @return the bound of each variable that the constraints fix, as terms; empty when they have
   *     no solution
   */
  public Optional<Substitution> solve() {
    List<Constraint> terms =
        constraints.stream().map(TypeConstraint::toConstraint).collect(Collectors.toList());
    try {
      com.zalviren.tir.unification.Unifier result =
          com.zalviren.tir.unification.Unifier.unify(terms, context.getTypeLookup());
      Substitution substitution = new Substitution();
      for (Pair<TypeVariable<?>, Bound> mapping : result.getMappings()) {
        substitution.put(mapping.first, mapping.second.toTypeTerm());
      }
      solution = Optional.of(substitution);
    } catch (com.zalviren.tir.unification.Unifier.UnificationException
        | com.zalviren.tir.unification.Unifier.IntractableException
        | com.zalviren.tir.unification.Unifier.DepthExceededException
        | BindingException exception) {
      LOG.debug("No solution for {}: {}", constraints, exception.getMessage());
      solution = Optional.empty();
    }
    return solution;
  }

  /** The solution that the last {@link #solve} found. */
  public Optional<Substitution> getSolution() {
    return solution;
  }
}
