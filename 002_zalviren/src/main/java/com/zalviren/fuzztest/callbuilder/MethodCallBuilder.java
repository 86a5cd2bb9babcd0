/*
 * Turns a reflected method or constructor into candidate call statements. A member matcher
 * searches for matching calls under a fixed budget. Each of up to 50 argument-builder lists then
 * produces expressions for the receiver and the parameters through a ValueBuilder. The results
 * become either complete Call statements or InstanceCall templates whose receiver is supplied
 * later. The static candidateFinder maps a member to a field of a related type by name, and the
 * reflective builder reuses it.
 */
package com.zalviren.fuzztest.callbuilder;

import com.zalviren.cover.calls.Call;
import com.zalviren.cover.calls.CallBuilder;
import com.zalviren.cover.calls.InstanceCall;
import com.zalviren.cover.calls.ValueCache;
import com.zalviren.cover.calls.ValueCallBuilder;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.commons.system.BudgetExceededException;
import com.zalviren.cover.logging.SLF4JLogger;
import com.zalviren.matching.MemberMatcher;
import com.zalviren.matching.engine.calls.arguments.ArgumentBuilder;
import com.zalviren.matching.engine.calls.search.CallFinder;
import com.zalviren.matching.engine.calls.search.MatchingCalls;
import com.zalviren.tir.SymbolContext;
import com.zalviren.tir.expr.SymbolReference;
import com.zalviren.tir.expr.constant.ConstantExpression;
import com.zalviren.tir.expr.core.Expression;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.info.reader.ExecutableInfo;
import com.zalviren.tir.types.info.reader.TypeInfoReader;
import com.zalviren.tir.types.ref.TypeRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Default call builder implementation. */
public class MethodCallBuilder implements CallBuilder {
  private static final Logger LOG = SLF4JLogger.getLogger(MethodCallBuilder.class);

  /**
   * Passed to every ValueBuilder, so values for nested arguments are produced through these
   * builders.
   */
  private final ValueCallBuilder options;
  private final MemberMatcher resolver;

  /**
   * Finds matching calls for a member within a budget; an empty Optional makes both build methods
   * return an empty list.
   */
  private final BiFunction<Member, Budget, Optional<MatchingCalls>> optionalResolver;
  /**
   * Supplies the type system both to the argument-builder streams, through get(), and to each
   * fresh SymbolContext.
   */
  private final TypeRef typeSystem;
  /** This is needed to calculate priorities of generated gcalls */
  private final int maxDepth;

  /**
   * Returns a lookup that scans every type related to the candidate's declaring class and takes
   * the first one whose field mappings contain the candidate's name. For example, a member named
   * id that is mapped to field key in related type T gives FieldReference(T, key); with no match
   * the result is empty. Every related type is looked up before the first match is picked, because
   * the list is collected before findFirst.
   */
  static Function<Member, Optional<FieldReference>> candidateFinder(final MemberMatcher resolver) {
    return candidate ->
        resolver.findRelatedTypes(candidate.declaringClass, NameUtils.nameOf(candidate.declaringClass)).stream()
            .map(
                related -> {
                  // A null here means this related type has no field for the member, and the
                  // filter below drops it.
                  String fieldName = resolver.fieldMappings(related.type).get(candidate.getName());
                  if (fieldName == null) {
                    return null;
                  }
                  return new FieldReference(related.type, fieldName);
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toList())
            .stream()
            .findFirst();
  }

  /**
   * The matcher serves as both the call finder and the field-mapping source, so candidate search
   * and field lookup come from one object.
   */
  public MethodCallBuilder(
      final TypeRef typeSystem,
      final ValueCallBuilder options,
      final MemberMatcher resolver,
      final int maxDepth) {

    this(
        typeSystem,
        options,
        (reqMember, budget) -> {
          return findCandidates(resolver, resolver, reqMember, budget);
        },
        resolver,
        maxDepth);
  }

  private MethodCallBuilder(
      final TypeRef typeSystem,
      final ValueCallBuilder options,
      final BiFunction<Member, Budget, Optional<MatchingCalls>> optionalResolver,
      final MemberMatcher resolver,
      final int maxDepth) {
    this.typeSystem = typeSystem;
    this.options = options;
    this.optionalResolver = optionalResolver;
    this.maxDepth = maxDepth;
    this.resolver = resolver;
  }

  /**
   * Generate calls to this method or constructor.
   *
   * @param executable Reflection Method or constructor being targeted.
   * @return List of possible calls to this executable.
   */
  @Override
  public final List<Call> buildCalls(
      final ExecutableInfo executable, final ValueCache valueCache) {
    try {
      // Each call gets its own budget. The streams below are evaluated inside this try, so a
      // BudgetExceededException thrown partway through discards the calls already built and yields
      // an empty list.
      Budget budget = new Budget(300000);
      return optionalResolver
          .apply(Member.of(executable.getReflected()), budget)
          .map(
              matchingCalls ->
                  matchingCalls
                      .streamArgumentBuilders(budget, typeSystem.get())
                      .limit(50L)
                      .map(
                          calls -> {
                            // A fresh SymbolContext per argument combination keeps the symbols
                            // declared for one candidate out of the others. The limit above counts
                            // combinations that later fail, because the null filter runs after it.
                            final SymbolContext symbolContext =
                                SymbolContext.create(typeSystem);

                            Pair<Expression, List<Expression>> callArguments;
                            // A null result means some value could not be built, and the filter
                            // drops this candidate.
                            if ((callArguments =
                                    buildArguments(executable, calls, valueCache, symbolContext))
                                != null) {

                              assert (executable.isStatic() && callArguments.getFirst() == null)
                                      || (!executable.isStatic() && callArguments.getFirst() != null)
                                  : "Only non-static methods and constructors should have a this argument";
                              List<Expression> args = callArguments.getSecond();

                              Expression call =
                                  buildCall(callArguments.getFirst(), executable, args, symbolContext);
                              return new Call(
                                  symbolContext.toStatement(call), maxDepth, this);
                            }
                            // Some value could not be built
                            return null;
                          })
                      .filter(Objects::nonNull)
                      .collect(Collectors.toList()))
          .orElse(Collections.emptyList());
    } catch (BudgetExceededException e) {
      return Collections.emptyList();
    }
  }

  @Override
  public final List<InstanceCall> buildInstanceCalls(
      final ExecutableInfo executable, final ValueCache valueCache) {
    try {
      Budget budget = new Budget(300000);
      return optionalResolver
          .apply(Member.of(executable.getReflected()), budget)
          .map(
              matchingCalls ->
                  matchingCalls
                      .streamArgumentBuilders(budget, typeSystem.get())
                      .limit(50L)
                      .map(
                          calls -> {
                            assert !executable.isStatic()
                                : "buildInstanceCall cannot be called on a static method: "
                                    + executable;
                            assert !executable.isConstructor()
                                    || !TypeInfoFactory.isAbstract(executable.getDeclaringType())
                                : "buildInstanceCall cannot be called on an abstract constructor: "
                                    + executable;
                            final SymbolContext symbolContext =
                                SymbolContext.create(typeSystem);
                            Pair<Expression, List<Expression>> callArguments;
                            if ((callArguments =
                                    buildArguments(executable, calls, valueCache, symbolContext))
                                != null) {
                              assert callArguments.getFirst() != null
                                  : "Expecting a non-null this argument";
                              List<Expression> args = callArguments.getSecond();
                              // The receiver built by buildArguments is thrown away here. The
                              // InstanceCall keeps a function that builds the invocation on
                              // whatever instance expression it is later given, reusing these
                              // argument expressions and this symbol context.
                              return new InstanceCall(
                                  instance ->
                                      symbolContext.toStatement(
                                          buildCall(instance, executable, args, symbolContext)),
                                  maxDepth,
                                  this,
                                  false);
                            }
                            // Some value could not be built
                            return null;
                          })
                      .filter(Objects::nonNull)
                      .collect(Collectors.toList()))
          .orElse(Collections.emptyList());

    } catch (BudgetExceededException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Builds expressions for the receiver and the parameters in declaration order. For a non-static
   * foo(int, String) the types are [declaring type, int, String], so the first builder yields the
   * receiver and the other two yield args. A static bar(int) has only [int] and returns a null
   * receiver. Returns null if any value fails.
   */
  private Pair<Expression, List<Expression>> buildArguments(
      final ExecutableInfo executable,
      final List<ArgumentBuilder> calls,
      final ValueCache valueCache,
      final SymbolContext symbolContext) {
    final List<ArgumentBuilder> argBuilders = calls;
    final List<TypeInfoReader> paramTypes = new ArrayList<>();
    if (!executable.isStatic()) {
      // Add 'this' type
      paramTypes.add(executable.getDeclaringType());
    }
    paramTypes.addAll(Arrays.asList(executable.getParameterTypes()));

    final ValueBuilder valueBuilder =
        new ValueBuilder(
            symbolContext,
            this.options,
            valueCache.valuePool(),
            valueCache.history(),
            resolver);
    Expression thisObject = null;
    List<Expression> args = new ArrayList<>();
    // The builders are walked in step with paramTypes, so the builder list must not be longer than
    // paramTypes or next() throws NoSuchElementException.
    Iterator<TypeInfoReader> typeIter = paramTypes.iterator();
    for (ArgumentBuilder argBuilder : argBuilders) {
      Expression arg = argBuilder.build(valueBuilder, typeIter.next());
      // One unbuildable value rejects the whole call rather than leaving a gap in the argument
      // list.
      if (arg == null) {
        return null;
      }
      // Null arguments return early, so for a non-static executable the first builder always
      // supplies the receiver and every later one goes to args. The receiver is never marked
      // written.
      if (thisObject == null && !executable.isStatic()) {
        thisObject = arg;
      } else {
        args.add(arg);

        // If this is arg is a newly written symbol, add the appropriate metadata
        if (!(arg instanceof ConstantExpression) && !(arg instanceof SymbolReference)) {
          arg.markWritten();
        }
      }
    }
    return Pair.of(thisObject, args);
  }

  private static Expression buildCall(
      Expression thisObject,
      final ExecutableInfo executable,
      final List<Expression> args,
      final SymbolContext symbolContext) {
    // Static is checked first, then constructor. thisObject is used only for ordinary instance
    // methods, so a receiver built for a constructor is ignored.
    if (executable.isStatic()) {
      return symbolContext.invokeStatic(executable, args);
    } else if (executable.isConstructor()) {
      return symbolContext.invokeConstructor(executable, args);
    } else {
      return symbolContext.invokeMethod(executable, thisObject, args);
    }
  }

  /**
   * Adapts the finder to the BiFunction shape stored in optionalResolver, attaching the field
   * lookup built from resolver.
   */
  private static Optional<MatchingCalls> findCandidates(
      CallFinder finder,
      MemberMatcher resolver,
      Member reqMember,
      Budget budget) {
    return finder.findMatches(reqMember, budget, candidateFinder(resolver));
  }
}
