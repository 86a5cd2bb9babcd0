/*
 * Proposes request inputs for a MockMvc test. For a request-builder step it emits one candidate
 * action for each mapped parameter, literal binding, header and cookie in the analysis state that
 * the request does not already set. generate first checks that the builder has exactly one user, a
 * perform() call on the MockMvc class. It then filters every candidate through callArgMatches,
 * which walks the builder's receiver chain looking for an existing param, header or cookie call
 * with that name. Values come from the MemberProvider, and parameters fall back to a literal of
 * their own name.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.analysis.hierarchy.CallbackSpec;
import com.zalviren.mapping.MappedTarget;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.action.ActionGenerator;
import com.zalviren.fuzztest.action.CookieStep;
import com.zalviren.fuzztest.action.HeaderStep;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.action.ParamStep;
import com.zalviren.fuzztest.mockmvc2.MvcTestGenerator;
import com.zalviren.fuzztest.literal.HttpHeaderProvider;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.utils.ListIndexOfHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Controller action generator - provides ways to build Requests and parameters.
 *
 */
public class HttpInputGenerator implements ActionGenerator {

  /**
   * Supplies the qualified names of the MockMvc and request builder classes that generate and
   * callArgMatches compare canonical names against.
   */
  private ScanStrategy target = ScanStrategy.INSTANCE;
  private final UnstubbedCalls testSpec;
  private MemberProvider solver;
  private final ClassInfoIndex accessors;
  private ClassLoaderProvider scope;
  private int maxDepth;

  private HttpInputGenerator(UnstubbedCalls testSpec, ClassInfoIndex accessors) {
    this.testSpec = testSpec;
    this.accessors = accessors;
  }

  /**
   * Emits nothing unless all the guards below hold; otherwise the sink receives mapped parameters,
   * then literal bindings, then headers, then cookies. Header steps are built eagerly before
   * anything is emitted, while the other three streams are lazy, so their value lookups run inside
   * the final forEach. The cost, rank and repair-count arguments pass unchanged into every step,
   * except that header steps may raise rankFloor.
   */
  @Override
  public final void generate(
      final Tir given,
      final Step requestBuilder,
      final int cost,
      final int rank,
      final int weight,
      final InitialAction initialAction,
      final int testIndex,
      final int rankFloor,
      final int numCallsToRepairAllSteps,
      final Map<Integer, Integer> numCallsToRepairIneffectiveSteps,
      final Consumer<Action> sink) {
    // A type with no raw class cannot be matched by canonical name in the next check, so nothing
    // is generated for it.
    if (!requestBuilder.getType().getOptionalRawClass().isPresent()) {
      return;
    }
    // Inputs are only added to a request builder whose single caller is a perform() call on the target class
    if (requestBuilder.getType().anyClassMatches(r -> r.getCanonicalName().equals(target.getMockHttpServletRequestBuilder().getQualifiedClassName()))) {
      // visitAll fills this map over all steps of the test; only the set keyed by the builder is
      // read, and it is treated as the steps that use the builder.
      Map<Step, Set<Step>> callers = new LinkedHashMap<>();
      ListIndexOfHandler.visitAll(given.getStepList().getSteps(), null, callers);
      Set<Step> listeners = callers.get(requestBuilder);
      if (listeners != null && listeners.size() == 1) {
        Step listener = listeners.iterator().next();
        ArgumentFlags callee;

        if (listener instanceof InstanceMethodExpression
            && (callee = ((InstanceMethodExpression) listener).getMethod())
                .getDeclaringType().getRawClass().getCanonicalName()
                    .equals(target.getMockMvc().getQualifiedClassName())
            && callee.getName().equals("perform")) {
          // GIVEN the request builder is passed to perform()
          Stream<Action> paramPairs = testSpec.contextPredicates.analysisState.analyses.stream()
              .filter(p -> !callArgMatches(requestBuilder, p.className, "param", HttpInputGenerator::firstParamMatches))
              .map(p -> {
                // Each mapped target not already set by a param call becomes a ParamStep named by
                // its className, with a value from resolveParamValue.
                return new ParamStep(scope, given, requestBuilder.getIdentity(), p.className, resolveParamValue(p), cost, rank, weight,
                    initialAction, testIndex, rankFloor, numCallsToRepairAllSteps, numCallsToRepairIneffectiveSteps);
              });
          // Bindings with a literal model reuse that literal as the parameter value, named by the
          // binding key; other models are skipped.
          Stream<Action> pathParams = testSpec.contextPredicates.bindings.entrySet()
              .stream()
              .filter(e -> e.getValue().model instanceof ImmediateExpression)
              .filter(e -> !callArgMatches(requestBuilder, e.getKey(), "param", HttpInputGenerator::firstParamMatches))
              .map(e -> {
                ImmediateExpression model = (ImmediateExpression) e.getValue().model;
                return new ParamStep(scope, given, requestBuilder.getIdentity(), e.getKey(), model,
                    cost, rank, weight, initialAction, testIndex, rankFloor, numCallsToRepairAllSteps, numCallsToRepairIneffectiveSteps);
              });

          // HEADERS
          Stream<HeaderStep> headers = buildHeaderInputs(given, requestBuilder, cost, rank, weight, initialAction, testIndex, rankFloor,
              numCallsToRepairAllSteps, numCallsToRepairIneffectiveSteps).stream();

          // COOKIES
          Stream<Action> cookies = testSpec.contextPredicates.analysisState.visitors.stream()
              .filter(c -> !c.required || c.defaultValue != null)  // NOT REQUIRED WITHOUT A DEFAULT
              .filter(c -> !callArgMatches(requestBuilder, c.name,
                  "cookie", HttpInputGenerator::hasCookieNamed))   // NOT ALREADY SET ON THE REQUEST
              .map(c -> {
                // The cookie's declared type is used when it has a raw class, String otherwise;
                // the lookup is labelled with the cookie name and rooted at the invocation's
                // defining type.
                Optional<RankedMember> optional = solver.findBestMember(c.type.getOptionalRawClass().isPresent()
                        ? c.type
                        : TypeTerms.stringType,
                    ValueRequest.builder(maxDepth, testSpec.invocation.getDefiningType())
                        .setLabel(c.name)
                        .build());

                // These asserts only fire with assertions enabled; without them an empty result
                // throws NoSuchElementException at get() and a non-literal result throws
                // ClassCastException at the cast below.
                assert optional.isPresent() : "Could not find a cookie candidate value";

                RankedMember rankedMember = optional.get();
                assert rankedMember.member.getResult() instanceof ImmediateExpression
                    : "Cookie candidate value not immediate";

                return new CookieStep(scope, given, requestBuilder.getIdentity(), c.name,
                    (ImmediateExpression) rankedMember.member.getResult(), cost, rank, weight, initialAction, testIndex,
                    rankFloor, numCallsToRepairAllSteps, numCallsToRepairIneffectiveSteps);
              });

          Stream.concat(Stream.concat(Stream.concat(paramPairs, pathParams), headers), cookies)
              .forEach(sink);
        }
      }
    }
  }

  /**
   * True only when the first argument is a literal equal to name, e.g. param("id", "1") matches
   * "id"; an empty argument list or a non-literal first argument gives false, and Objects.equals
   * lets a null literal match a null name.
   */
  private static boolean firstParamMatches(String name, List<Step> existing) {
    return !existing.isEmpty()
       && existing.get(0) instanceof ImmediateExpression
       && Objects.equals(((ImmediateExpression) existing.get(0)).getValue(), name);
  }

  /**
   * Returns true on the first argument that is new Cookie(name, value), e.g. cookie(new
   * Cookie("session", "abc")) matches "session"; any other argument is skipped.
   */
  private static boolean hasCookieNamed(String name, List<Step> existing) {
    for (Step existingParam : existing) {
      if (!(existingParam instanceof ConstructorExpression)) {
        continue;
      }

      ConstructorExpression ctor = (ConstructorExpression) existingParam;
      if (!TypeTerms.getClassName(ctor.getType()).equals("javax.servlet.http.Cookie")) {
        continue;
      }

      // Only the two-argument constructor with both arguments typed String counts; its first
      // argument is then checked by wrapping it in a one-element list for firstParamMatches.
      if (ctor.getArguments().size() != 2) {
        continue;
      }

      if (!ctor.getArguments().get(0).getType().equals(TypeTerms.stringType)
         || !ctor.getArguments().get(1).getType().equals(TypeTerms.stringType)) {
        continue;
      }

      if (firstParamMatches(name, Collections.singletonList(ctor.getArguments().get(0)))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks from previous through receivers: with match "param" and a chain ending in .param("id",
   * "1").header("h", "v"), it starts at the header call, passes over it and finds param with first
   * argument "id". The walk returns false at the first step that is not an instance call.
   */
  private boolean callArgMatches(Step previous, String name, String match, BiPredicate<String, List<Step>> matcher) {
    Step variable = previous;
    while (variable instanceof InstanceMethodExpression) {
      InstanceMethodExpression call = (InstanceMethodExpression) variable;
      // a call with this name that is not on the request builder ends the search
      ArgumentFlags callee = call.getMethod();
      if (!callee.getDeclaringType().getRawClass().getCanonicalName()
         .equals(target.getMockHttpServletRequestBuilder().getQualifiedClassName())
         && callee.getName().equals(match)) {
        return false;
      }
      // The matcher is applied only to the arguments of calls in the chain with this name.
      if (callee.getName().equals(match) && matcher.test(name, call.getArguments())) {
        return true;
      }
      variable = call.getReceiver();
    }
    return false;
  }

  /**
   * Picks a literal for a mapped parameter in three tiers: a setter on the mapped class whose
   * recorded name matches, a setter signature built from the name, then the name itself as a
   * literal.
   */
  private ImmediateExpression resolveParamValue(MappedTarget mappedTarget) {
    Map<NameAndDescriptor, String> paramsFromRequest = accessors.settersOf(mappedTarget.mappedClass.getType().getName());
    // Matching is case-insensitive and by substring in either direction, e.g. className "userId"
    // becomes "userid", which matches a recorded name "id" and also "user"; the first hit in the
    // map's iteration order wins.
    String name = mappedTarget.className.toLowerCase();
    MethodSignature methodSignature = null;
    for (Map.Entry<NameAndDescriptor, String> e : paramsFromRequest.entrySet()) {
      String paramName = e.getValue().toLowerCase();
      if (paramName.contains(name) || name.contains(paramName)) {
        methodSignature = MethodSignature.of(mappedTarget.mappedClass.getType().getName(),
                                             e.getKey().name,
                                             e.getKey().descriptor);
        break;
      }
    }
    // With no match the signature is built from the name, e.g. className "page" gives setPage
    // taking typeInfo's descriptor and returning void.
    if (methodSignature == null) {
      methodSignature = MethodSignature.of(mappedTarget.mappedClass.getType().getName(),
                                           "set" + Character.toUpperCase(mappedTarget.className.charAt(0)) + mappedTarget.className.substring(1),
                                           "(" + TypeTerms.getDescriptor(mappedTarget.typeInfo) + ")V");
    }
    // The lookup always asks for a String whatever typeInfo is, with the chosen setter as owner
    // and the name as label; the first literal in the returned order wins.
    List<RankedMember> foundMembers = solver.resolveMembers(TypeTerms.stringType,
            ValueRequest.builder(maxDepth, testSpec.invocation.getDefiningType())
                    .setOwner(methodSignature)
                    .setLabel(mappedTarget.className)
                    .build());
    for (RankedMember member : foundMembers) {
      Step value = member.member.getResult();
      if (value instanceof ImmediateExpression) {
        return (ImmediateExpression)value;
      }
    }
    return TestTirBuilder.create(scope).immediate(mappedTarget.className);
  }

  /**
   * Turns analysis rules into header steps: a pattern of "*" stands for every header known to
   * HttpHeaderProvider, and any other pattern names one header.
   */
  private List<HeaderStep> buildHeaderInputs(Tir given,
                                             Step requestBuilder,
                                             final int cost,
                                             final int rank,
                                             final int weight,
                                             final InitialAction initialAction,
                                             final int testIndex,
                                             final int rankFloor,
                                             final int numCallsToRepairAllSteps,
                                             final Map<Integer, Integer> numCallsToRepairIneffectiveSteps) {
    List<HeaderStep> ret = new ArrayList<>();
    // Seeded with every specific pattern so the wildcard expansion skips headers a rule names
    // directly; it also grows during expansion, so a second "*" rule adds nothing new.
    Set<String> done = testSpec.contextPredicates.analysisState.rules.stream()
            .filter(e -> !e.pattern.equals("*"))
            .map(e -> e.pattern)
            .collect(CollectorUtils.toSet());
    for (CallbackSpec c : testSpec.contextPredicates.analysisState.rules) {
      // Only the wildcard spec is used when subclasses are included
      if (c.includeSubclasses && !c.pattern.equals("*")) {
        continue;
      }
      List<String> headerNames = new ArrayList<>();
      if (c.pattern.equals("*")) {
        for (String headerName : HttpHeaderProvider.headers.keySet()) {
          if (!done.contains(headerName)) {
            done.add(headerName);
            if (!callArgMatches(requestBuilder, headerName, "header", HttpInputGenerator::firstParamMatches)) {
              headerNames.add(headerName);
            }
          }
        }
      } else {
        if (!callArgMatches(requestBuilder, c.pattern, "header", HttpInputGenerator::firstParamMatches)) {
          headerNames.add(c.pattern);
        }
      }
      for (String name : headerNames) {
        RankedMember rankedMember = MvcTestGenerator.findCandidate(name, c.scope, solver, maxDepth, testSpec.invocation.getDefiningType());
        if (rankedMember == null) {
          continue;
        }
        // findCandidate's result is cast to a literal without a check; rankFloor is raised to the
        // candidate's rank when higher, e.g. floor 2 with candidate rank 5 gives 5, while floor 7
        // stays 7.
        HeaderStep step = new HeaderStep(scope, given, requestBuilder.getIdentity(), name, (ImmediateExpression) rankedMember.member.getResult(),
                                         cost, rank, weight, initialAction, testIndex,
                                         Math.max(rankFloor, rankedMember.rank), numCallsToRepairAllSteps,
                                         numCallsToRepairIneffectiveSteps);
        ret.add(step);
      }
    }
    return ret;
  }

  /**
   * The constructor sets only testSpec and accessors; solver, scope and maxDepth (fixed at 5, the
   * depth bound for every value lookup) are assigned here.
   */
  public static HttpInputGenerator create(final UnstubbedCalls spec, final FuzzContext fuzzerContext) {
    HttpInputGenerator ret = new HttpInputGenerator(spec, fuzzerContext.getClassInfoIndex());
    ret.solver = fuzzerContext.getMemberProvider();
    ret.scope = fuzzerContext.getClassLoaderProvider();
    ret.maxDepth = 5;
    return ret;
  }

}
