package com.zalviren.fuzztest.callbuilder;

import com.zalviren.cover.calls.ValueCall;
import com.zalviren.cover.calls.ValueCallBuilder;
import com.zalviren.cover.calls.ValueContext;
import com.zalviren.cover.calls.resolve.ContentResolver;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.commons.system.BudgetExceededException;
import com.zalviren.cover.logging.SLF4JLogger;
import com.zalviren.matching.MemberMatcher;
import com.zalviren.matching.engine.calls.arguments.ArgumentBuilder;
import com.zalviren.matching.engine.calls.search.CallFinder;
import com.zalviren.matching.engine.calls.search.MatchingCalls;
import com.zalviren.tir.Statement;
import com.zalviren.tir.SymbolContext;
import com.zalviren.tir.expr.core.Expression;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.info.reader.ClassTypeInfo;
import com.zalviren.tir.types.info.reader.TypeInfoReader;
import com.zalviren.tir.types.info.reader.UnsupportedTypeException;
import com.zalviren.tir.types.ref.TypeFactory;
import com.zalviren.tir.types.ref.TypeRef;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Builds calls based on reflective information. */
public class ReflectiveCallBuilder implements ValueCallBuilder {
  private static final Logger LOG = SLF4JLogger.getLogger(ReflectiveCallBuilder.class);
  private final BiFunction<Member, Budget, Optional<MatchingCalls>> optionalResolver;

  private final ValueCallBuilder typeSystem;
  private final TypeRef typeFactory;
  private final MemberMatcher resolver;
  private final boolean alwaysApply;
  private final int priority;

  public ReflectiveCallBuilder(
      final TypeRef typeFactory,
      final ValueCallBuilder typeSystem,
      final TypeFactory tf,
      final MemberMatcher resolver,
      final int priority) {
    this(
        typeFactory,
        typeSystem,
        tf,
        (reqMember, budget) ->
            resolver.findMatches(reqMember, budget, MethodCallBuilder.candidateFinder(resolver)),
        resolver,
        priority,
        false);
  }

  private ReflectiveCallBuilder(
      final TypeRef typeFactory,
      final ValueCallBuilder typeSystem,
      final TypeFactory tf,
      final BiFunction<Member, Budget, Optional<MatchingCalls>> optionalResolver,
      final MemberMatcher resolver1,
      final int priority,
      final boolean alwaysApply) {
    this.priority = priority;
    this.typeSystem = typeSystem;
    this.optionalResolver = optionalResolver;
    this.typeFactory = typeFactory;
    this.alwaysApply = false;
    this.resolver = resolver1;
  }

  /**
   * Builds calls that produce a value for the given member from the parameters of a matching
   * executable, when the context marks a request body.
   *
   * @param member the type a value is needed for.
   * @param context the context of the value request.
   * @return all calls which could potentially be used to retrieve a type.
   */
  @Override
  public final List<ValueCall> buildCalls(
      final ClassTypeInfo member, final ValueContext context) {
    // Both guards return before any budget is created, so requests without a member or without the
    // request-body marker cost nothing.
    if (context.getMember() == null) {
      return Collections.emptyList();
    }
    if (!hasRequestBody(context)) {
      return Collections.emptyList();
    }
    try {
      // One budget covers matching and the streaming of builders. Exceeding it yields an empty
      // list instead of partial results.
      Budget budget = new Budget(300000);
      Optional<MatchingCalls> optCandidates =
          optionalResolver.apply(context.getMember(), budget);
      if (!optCandidates.isPresent()) {
        // No candidate functions were found
        return Collections.emptyList();
      }
      // A matching call and a content executable are both required. Either one missing gives an
      // empty list.
      Optional<Executable> optionalContent =
          ContentResolver.findExecutable(context.getMember(), typeFactory.get());
      if (!optionalContent.isPresent()) {
        // no supported Entity value dependencies
        return Collections.emptyList();
      }
      final Executable content = (Executable) optionalContent.get();
      final MatchingCalls value = (MatchingCalls) optCandidates.get();
      value.streamArgumentBuilders(budget, typeFactory.get()).forEach(obj -> {
      });
      // Every argument-builder combination contributes the value calls built from the content
      // executable's parameters, flattened into one list.
      return ((MatchingCalls) optCandidates.get())
          .streamArgumentBuilders(budget, typeFactory.get())
          .flatMap(builders -> buildExecutableCalls(member, content, builders, context).stream())
          .collect(Collectors.toList());
    } catch (BudgetExceededException e) {
      return Collections.emptyList();
    }
  }

  /** Builds value calls from the parameters of the executable whose types fit the member. */
  private List<ValueCall> buildExecutableCalls(
      final TypeInfoReader member,
      final Executable executable,
      final List<ArgumentBuilder> batches,
      final ValueContext context) {
    // Builders pair with the declaring class (when non-static) and then the parameter types, in
    // order. A parameter that fails any check below is skipped rather than aborting the rest, so
    // the result can be shorter than the parameter list or empty.
    boolean isStatic = Modifier.isStatic(executable.getModifiers());

    // We need to build all arguments since they will be the input to the executable
    List<Class<?>> paramTypes = new ArrayList<>();
    if (!isStatic) {
      // Add 'this' type
      paramTypes.add(executable.getDeclaringClass());
    }
    paramTypes.addAll(Arrays.asList(executable.getParameterTypes()));
    List<Statement> args = new ArrayList<>();
    Iterator<Class<?>> typeIter = paramTypes.iterator();
    boolean receiver = !isStatic;

    for (ArgumentBuilder batch : batches) {
      final Class<?> cls = typeIter.next();
      // The first case handles the initialization of the this object on non-static methods
      if (receiver) {
        receiver = false;
        continue;
      }
      // Only parameters whose type fits the member's class are used
      if (!member.getJavaClass().filter(targetClass -> targetClass.isAssignableFrom(cls)).isPresent()) {
        continue;
      }

      TypeInfoReader node;
      // Arrays go through fromType, which can reject the type. Primitives use fromClass. Other
      // classes are resolved against the member.
      if (cls.isArray()) {
        try {
          node = TypeInfoReader.fromType(cls);
        } catch (UnsupportedTypeException e) {
          // Filter out classes we cannot deal with
          continue;
        }
      }  else if (cls.isPrimitive()) {
        node = TypeInfoReader.fromClass(cls);
      } else {
        node = TypeInfoFactory.forClass(cls, member);
      }
      if (node == null) {
        continue;
      }

      // A fresh symbol context per parameter makes each resulting statement self-contained.
      final SymbolContext symbolContext =
          SymbolContext.create(typeFactory);

      final Expression inputInstance;
      // A null build drops only this parameter's value.
      if ((inputInstance =
              batch.build(
                  new ValueBuilder(
                      symbolContext, typeSystem, context.valuePool(), context.history(), resolver),
                  node))
          != null) {
        args.add(symbolContext.toStatement(inputInstance));
      }
    }
    // buildCalls has already checked the marker before reaching this point, so on that path every
    // call gets priority + 5. For example, priority 1 becomes 6.
    int parameterPriority = hasRequestBody(context) ? priority + 5 : priority;
    return args.stream()
        .map(statement -> new ValueCall(statement, parameterPriority, this))
        .collect(Collectors.toList());
  }

  /**
   * Checks for the existence of the RequestBody annotation.
   *
   * @param context the candiate target for both the method definition and metadata To be used to
   *     check whether an argument has the RequestBody annotation on it.
   * @return true if the metadata marks the request body annotation.
   */
  private boolean hasRequestBody(final ValueContext context) {

    if (alwaysApply) {
      return true;
    }
    // Only metadata equal to the String "RequestBody" counts as marked. Null, other strings and
    // non-string objects do not.
    Object requestBody = context.getMetadata();
    if (requestBody == null) {
      return false;
    }

    // The target parameters should be marked with the REQUESTBODY annotation
    if (requestBody != null
        && (requestBody instanceof String)
        && (requestBody.equals("RequestBody"))) {
      return true;
    }

    return false;
  }

  /**
   * Finds all candidate factory methods which could be started with a Call to a method of type
   * request type.
   */
  private static Optional<MatchingCalls> findCandidates(
      CallFinder finder,
      MemberMatcher resolver,
      Member required,
      Budget budget) {

    return finder.findMatchesWithoutBudget(required, MethodCallBuilder.candidateFinder(resolver));
  }
}
