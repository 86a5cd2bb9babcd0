package com.zalviren.cover.spring;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.matching.AnyOfMatcher;
import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.cover.mocking.rules.PackagePrefixRule;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

/**
 * Allows us to identify the different means to satisfy a Spring dependency
 * for a given class. A class can support Spring injection via setters,
 * constructors, and also by accepting collections (i.e., {@code Collection<T>}
 * where {@code T} matches the type of bean Spring might want to inject).
 *
 * A given class may support more than one way to satisfy a particular field.
 */
public class BeanSetupRegistry {
  /**
   * Adapts the two-argument predicate to a single-argument test; the second argument is always
   * true.
   */
  public static Predicate<ClassTypeTerm> matcherFor(final ExpressionPredicate allowed) {
    return cls -> allowed.test(cls, true);
  }

  public static Predicate<ClassTypeTerm> includeExcludeMatcher(
          final Collection<String> includedPackages,
          final Collection<String> excludedPackages) {
    final AnyOfMatcher builder;

    // Both collections are copied into insertion-ordered sets, so duplicate package names collapse
    // and the caller's collections are not kept.
    builder = AnyOfMatcher.of(new MockabilityRule[] {new PackagePrefixRule(
                                new LinkedHashSet<>(includedPackages),
                                new LinkedHashSet<>(excludedPackages))});
    // An evaluation that reaches no decision counts as no match.
    return cls -> builder.decide(cls).toBoolean(false);
  }

  private MultiMap<SpringBeanSpec, InjectionStrategy> registry =
          new MultiMap<>();

  /**
   * Entries sharing a spec are put under that spec one after another, so one bean can hold several
   * strategies.
   */
  public void addEntries(final Collection<Pair<SpringBeanSpec, InjectionStrategy>> entries) {
    for (final Pair<SpringBeanSpec, InjectionStrategy> entry: entries) {
      registry.put(entry.first, entry.second);
    }
  }

  /**
   * Despite the name, only the registered specs are returned, not their strategies.
   */
  public Iterable<SpringBeanSpec> asMap() {
    return registry.asMap().keySet();
  }

  /**
   * Every way identified for injecting the given bean into the class identified
   * by the spec it is part of.
   *
   * @param spec the bean to get the strategies for
   * @return all strategies that can provide the bean
   */
  public List<InjectionStrategy> strategiesFor(final SpringBeanSpec spec) {
    return registry.get(spec);
  }

  /**
   * Create a registry of the supporting expressions that may be used to
   * instantiate the class described by this {@code bound}.
   *
   * @param bound the bound
   * @param factories the provider of Spring-related functionality
   * @return a registry populated from the bound, which may be empty if the
   *         class has no supporting expressions.
   */
  @DoesNotCallUserCode
  public static BeanSetupRegistry create(final Bound bound, SpringFactories factories) {
    final BeanSetupRegistry result;

    result = new BeanSetupRegistry();
    // Sources are added in this order: annotated fields, plain fields, constructor parameters,
    // then method parameters.
    result.addEntries(SpringBeanSpec.collectAnnotatedFields(bound, factories));
    result.addEntries(SpringBeanSpec.collectPlainFields(bound, factories));
    result.addEntries(SpringBeanSpec.collectConstructorParameters(bound, factories));
    result.addEntries(SpringBeanSpec.collectMethodParameters(bound, factories));
    return result;
  }
}
