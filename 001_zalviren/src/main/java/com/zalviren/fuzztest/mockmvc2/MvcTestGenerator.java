/*
 * Builds MockMvc-based test programs for one Spring controller method in two phases. generate
 * analyses the route template, resolves values for route parameters and controller arguments under
 * a deadline, and packs everything into an UnstubbedCalls. buildTest consumes that result to
 * assemble a Tir. It threads a single request-builder step through model bindings, query
 * parameters, headers, cookies, the JSON body and session attributes, in that order. Then it runs
 * the request against a standalone MockMvc and prunes unneeded steps. The four fields are set only
 * in create and are shared by both phases; dataBuilder emits every request-builder call.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.analysis.hierarchy.CallbackSpec;
import com.zalviren.mapping.MappedTarget;
import com.zalviren.assertion.generator.sanitize.DeadStepRemover;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.util.PathSearch;
import com.zalviren.fuzztest.generators.PrioritizedScenarioSource;
import com.zalviren.fuzztest.generators.ResultFactory;
import com.zalviren.fuzztest.assignable.AssignableTypeGenerator;
import com.zalviren.fuzztest.generators.literal.header.HttpHeaderKey;
import com.zalviren.fuzztest.properties.ObjectProvider;
import com.zalviren.fuzztest.rules.CustomRuleProvider;
import com.zalviren.fuzztest.rules.ContextPredicates;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.ast.matching.NodeFinder;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MvcTestGenerator {
  private SpringProxy config;
  private ClassLoader classLoader;
  private ArgumentFactory resolver;
  private MockRequestFactory dataBuilder;

  /**
   * The request factory receives the config's isolated types, so the Spring classes it calls are
   * the ones the config supplies.
   */
  public static MvcTestGenerator create(SpringProxy config, ClassLoader classLoader) {
    MvcTestGenerator generator = new MvcTestGenerator();
    generator.config = config;
    generator.classLoader = classLoader;
    generator.resolver = new ArgumentFactory();
    generator.dataBuilder = new MockRequestFactory(config.getIsolatedTypes());
    return generator;
  }

  /**
   * Runs the analysis half. Route values are looked up before the timed block, and the controller
   * arguments are resolved inside SafeTimedExecutor against the given deadline. Exceptions raised
   * there are wrapped by WrapExceptionsInBaseException.
   */
  public final UnstubbedCalls generate(
      ClassTypeTerm mutContextType,
      ArgumentFlags arguments,
      FactoryMethodProvider types,
      long deadline,
      ClassInfoIndex index,
      MemberProvider members,
      int heapVersion,
      Path sourceRoot) {
    RouteTemplate template =
        RouteTemplate.fromMapping(
            arguments, config.getSpringConstructor(), config.getSpringFactories());
    // match model attribute methods that take path variables to the route parameters
    final Map<RouteParam, TypeDescriptor2> modelValues = new LinkedHashMap<>();
    // Methods are visited in sorted order, so results are repeatable. A route parameter matched by
    // two model-attribute methods keeps the later method's type, because put overwrites the
    // earlier entry.
    for (Method m :
        ReflectionUtils.getDeclaredMethodsSorted(mutContextType.getRawClass())) {
      // The ModelAttribute annotation type comes from the config's isolated types, not from a
      // class on this code's own classpath.
      if (m.getAnnotation(config.getIsolatedTypes().ModelAttribute()) == null) {
        continue;
      }
      Set<Class<?>> pathVariableTypes = getPathVariableTypes(m);
      if (pathVariableTypes.isEmpty()) {
        continue;
      }
      Set<TypeDescriptor2> subTypes =
          flattenTypes(types.forClass(m.getReturnType()));
      if (subTypes.isEmpty()) {
        continue;
      }
      for (RouteParam param : template.params) {
        // A parameter without a raw class maps to null and never matches, because
        // getParameterTypes never yields null.
        if (pathVariableTypes.contains(param.argument.getOptionalRawClass().orElse(null))) {
          // Only the first flattened type is kept; for example, a return type of List<Owner>
          // flattens to {Owner}, so Owner is stored.
          modelValues.put(param, subTypes.iterator().next());
        }
      }
    }

    // Each route parameter maps to its top-ranked member, or to null when no candidate exists.
    LinkedHashMap<RouteParam, BlockResult> routeParamValues =
        resolveValues(template.params, members, heapVersion, arguments.getDefiningType());
    // The asserted size check ties the specs positionally to the method's parameters: spec i
    // describes parameter i.
    List parameterSpecs =
        config
            .getSpringConstructor()
            .getControllerMethodParameterNamesAndDefaultValues(arguments.getExecutable());
    assert parameterSpecs.size() == arguments.getExecutable().getParameterCount()
        : "MUT parameter specs from Spring should have as many elements as the MUT has parameters";
    ClassTypeTerm ownerType = arguments.getDefiningType();
    ContextPredicates result =
        SafeTimedExecutor.run(
            deadline,
            () -> {
              ControllerParameterResolver argGenerator =
                  new ControllerParameterResolver(
                      config, resolver, new ClassLoaderProvider(classLoader));
              PrioritizedScenarioSource generators = new PrioritizedScenarioSource(1);
              // Generators are registered in this order: custom rules, assignable types, then an
              // ObjectProvider. The ObjectProvider is handed the very source it is added to,
              // together with the owner class's package name.
              generators.addPrimary(
                  new CustomRuleProvider(
                      sourceRoot, new ClassLoaderProvider(classLoader), 2000));
              generators.addPrimary(new AssignableTypeGenerator(index, 1_000, 1));
              generators.addPrimary(
                  new ObjectProvider(
                      0,
                      null,
                      ownerType.getRawClass().getPackage().getName(),
                      null,
                      null,
                      null,
                      null,
                      generators,
                      false,
                      ResultFactory.DEFAULT));
              return argGenerator.resolve(
                  arguments,
                  parameterSpecs,
                  routeParamValues,
                  generators,
                  members,
                  ownerType,
                  index,
                  heapVersion);
            },
            WrapExceptionsInBaseException::run,
            null);
    // Bundles the route template, the parameter specs and the resolved predicates for buildTest.
    return new UnstubbedCalls(arguments, template, parameterSpecs, result);
  }

  /**
   * Assembles the test program. The request step starts from method and route, and each stage
   * wraps the previous stage's step and returns the new one. Later stages therefore chain onto
   * earlier ones, and the final step is what performCall runs.
   */
  @CallsUserCodeUnprotected
  public final Tir buildTest(
      ArgumentFlags arguments,
      UnstubbedCalls data,
      ClassLoaderProvider loaderProvider,
      MemberProvider members,
      int heapVersion) {
    // Fails fast on a null provider before any test state is built.
    TestTirBuilder builder =
        TestTirBuilder.create(Objects.requireNonNull(loaderProvider));
    LifecycleHarness.applyTestBase(builder, arguments);
    Step context;
    {
      String method = data.handler.httpMethod;
      String route = data.handler.route;
      List<Pair<String, BlockResult>> helpers = data.contextPredicates.namedResults;
      // Every step inside each named helper block is marked used before the blocks are registered
      // and handed to requestWith. The list is collected first, then traversed with forEach.
      helpers.stream()
          .map(Pair::getSecond)
          .flatMap(helper -> helper.getSteps().stream())
          .collect(Collectors.toList())
          .forEach(Step::markUsed);
      helpers.stream()
          .map(Pair::getSecond)
          .forEach(builder::addHelper);
      context =
          dataBuilder.requestWith(
              builder, method, route, helpers);
    }
    {
      // Model-binding steps are created on a separate builder and collected in usedSteps. They
      // reach the real test only through the single StepBlock helper added after the loop.
      TestTirBuilder stepBuilder = TestTirBuilder.create(loaderProvider);
      List<Step> setupLoops = new ArrayList<>();
      // Starts from all predicate steps; the filter after the loop drops those a collector reports
      // as consumed.
      List<Step> usedSteps = new ArrayList<>(data.contextPredicates.steps);
      Set<Step> setupElements = new LinkedHashSet<>();
      for (Map.Entry<String, PathSearch> property : data.contextPredicates.bindings.entrySet()) {
        String modelMapName = property.getKey();
        ListValueCollector listValueCollector;
        PathSearch model = property.getValue();
        Step modelValue = model.model;
        // MultiValueMap is tested before Map because a Spring MultiValueMap is also a Map, and it
        // needs the list-valued collector.
        if (modelValue.getType()
            .matchesClass(
                config.getIsolatedTypes().MultiValueMap()::isAssignableFrom)) {
          listValueCollector = ListValueCollector.fromMapListPuts(modelValue, data.contextPredicates.steps);
        } else if (modelValue.getType().matchesClass(Map.class::isAssignableFrom)) {
          listValueCollector = ListValueCollector.fromMapPuts(modelValue, data.contextPredicates.steps);
        } else if (modelValue.getType().matchesClass(List.class::isAssignableFrom)) {
          listValueCollector =
              ListValueCollector.fromListAdds(
                  modelMapName, modelValue, stepBuilder, data.contextPredicates.steps);
        } else if (modelValue.getType().matchesClass(String.class::isAssignableFrom)) {
          // A String binding is used directly as its own value, with no conversion. A disabled
          // binding leaves the collector empty, so no parameter is added for it.
          listValueCollector = new ListValueCollector();
          if (property.getValue().enabled) {
            Step key =
                addAndReturn(
                    stepBuilder.immediate(modelMapName),
                    usedSteps);
            listValueCollector.valueMap.put(
                key, modelValue);
          }
        } else if (modelValue.getType().matchesClass(Class::isPrimitive)) {
          listValueCollector = new ListValueCollector();
          if (property.getValue().enabled) {
            // String has no valueOf(short) or valueOf(byte), so those use the int overload. For
            // example, a short field yields descriptor "(I)Ljava/lang/String;", while a long
            // yields "(J)Ljava/lang/String;".
            String description =
                (modelValue.getType().equals(TypeTerms.shortType)
                        || modelValue.getType().equals(TypeTerms.byteType))
                    ? "I"
                    : TypeTerms.getDescription(modelValue.getType());
            Step key =
                addAndReturn(
                    stepBuilder.immediate(modelMapName),
                    usedSteps);
            Step value =
                addAndReturn(
                    stepBuilder.invokeStatic(
                        String.class,
                        "valueOf",
                        "(" + description + ")Ljava/lang/String;",
                        new Step[] {modelValue}),
                    usedSteps);
            listValueCollector.valueMap.put(key, value);
          }
        } else {
          // Any other type is converted with String.valueOf(Object).
          listValueCollector = new ListValueCollector();
          if (property.getValue().enabled) {
            Step key =
                addAndReturn(
                    stepBuilder.immediate(modelMapName),
                    usedSteps);
            Step value =
                addAndReturn(
                    stepBuilder.invokeStatic(
                        String.class,
                        "valueOf",
                        "(Ljava/lang/Object;)Ljava/lang/String;",
                        new Step[] {modelValue}),
                    usedSteps);
            listValueCollector.valueMap.put(key, value);
          }
        }
        // Consumed steps are excluded from the setup block below, and the collector's own item
        // steps are added to it.
        addAllTo(listValueCollector.consumed, setupElements);
        addAllTo(listValueCollector.items, usedSteps);
        // Each key's values are grouped into one String[] literal. For example, key "tags" with
        // two value steps becomes a single addParam call with a two-element array.
        for (Map.Entry<Step, List<Step>> entry :
            listValueCollector.valueMap.asMap().entrySet()) {
          Step key = entry.getKey().markUsed();
          Step value =
              addAndReturn(
                  stepBuilder.newArrayLiteral(TypeTerms.stringType, entry.getValue()),
                  usedSteps);
          context =
              addAndReturn(
                  dataBuilder.addParam(
                      context, stepBuilder, key, value),
                  usedSteps);
        }
      }
      // keep only the steps that no collector consumed
      for (Step usedStep : usedSteps) {
        if (!setupElements.contains(usedStep)) {
          addAndReturn(usedStep, setupLoops);
        }
      }
      builder.addHelper(new StepBlock(setupLoops));
    }
    // Add request parameters that's not part of the path
    Step parameterized =
        applyRequestParams(
            builder, arguments, context, data.contextPredicates.analysisState.analyses, members, heapVersion);
    Step withHeaders =
        applyRequestHeaders(
            builder, arguments, parameterized, data.contextPredicates.analysisState.rules, members, heapVersion);
    Step body =
        applyCookies(
            builder,
            arguments,
            withHeaders,
            data.contextPredicates.analysisState.visitors,
            loaderProvider,
            members,
            heapVersion);
    context =
        applyRequestBody(
            builder,
            arguments,
            body,
            data.contextPredicates.analysisState.checks,
            members,
            heapVersion);
    // Session attributes are added last, after the body, one per named result.
    context = applyValues(builder, context, data.contextPredicates.resultsByName);
    // The controller is instantiated through its no-arg constructor and wrapped in an Object[] for
    // MockMvcBuilders.standaloneSetup.
    Step containerType =
        builder.construct(arguments.getDefiningType(), "()V", new Step[0]).markUsed();
    Step arrayType =
        builder.newArrayLiteral(TypeTerms.objectType, new Step[] {containerType}).markUsed();
    ActStep mockBuilderStep =
        builder.invokeStatic(
            config.getIsolatedTypes().MockMvcBuilders(),
            "standaloneSetup",
            "([Ljava/lang/Object;)Lorg/springframework/test/web/servlet/setup/StandaloneMockMvcBuilder;",
            new Step[] {arrayType});
    mockBuilderStep.markUsed();
    ActStep mockStep =
        builder.invokeInstance(
            TypeDescriptor2.of(config.getIsolatedTypes().StandaloneMockMvcBuilder()),
            "build",
            "()Lorg/springframework/test/web/servlet/MockMvc;",
            mockBuilderStep);
    // Only the perform step is acted on; DeadStepRemover then drops steps the resulting Tir does
    // not need.
    ActStep result =
        dataBuilder.performCall(builder, context, mockStep);
    Tir tir =
        builder.actAll(Collections.singletonList(result));
    return DeadStepRemover.create().transform(tir);
  }

  /**
   * Registers each named result block as a helper and adds its result as a session attribute under
   * the map key, following the map's iteration order.
   */
  private Step applyValues(
      TestTirBuilder builder,
      Step context,
      Map<String, BlockResult> values) {
    for (Map.Entry<String, BlockResult> entry : values.entrySet()) {
      BlockResult blockResult = entry.getValue();
      builder.addHelper(blockResult);
      Step stepValue = blockResult.getResult();
      context =
          dataBuilder.addSessionAttr(builder, context, entry.getKey(), stepValue);
    }
    return context;
  }

  /**
   * Adds one query parameter per instrumented target. The value is the string form of the first
   * candidate whose immediate is non-null; for example, an immediate 42 becomes the parameter
   * value {"42"}. Targets that are not instrumented are skipped.
   */
  private Step applyRequestParams(
      TestTirBuilder builder,
      ArgumentFlags arguments,
      Step context,
      List<MappedTarget> requestParams,
      MemberProvider members,
      int heapVersion) {
    for (MappedTarget param : requestParams) {
      if (!param.isInstrumented) {
        continue;
      }
      // The parameter name is the target's className field, used as the request parameter name.
      Step name = builder.immediate(param.className).markUsed();
      Step value = null;
      List<RankedMember> candidates =
          members.findMembers(
              param.typeInfo,
              ValueRequest.builder(heapVersion, arguments.getDefiningType())
                  .setLabel(param.className)
                  .build());
      for (RankedMember candidate : candidates) {
        assert candidate.member.getResult() instanceof ImmediateExpression
            : "the parameter value is not an immediate";
        ImmediateExpression actual = (ImmediateExpression) candidate.member.getResult();
        if (!actual.isNull()) {
          value = builder.immediate(actual.getRawValue().toString());
          break;
        }
      }
      // Lower-ranked candidates are tried only when higher ones are null immediates; with no
      // usable candidate, value stays null.
      assert value != null : "Expected non-null value";
      context =
          dataBuilder.addParam(
              context,
              builder,
              name,
              builder.newArrayLiteral(TypeTerms.stringType, new Step[] {value}));
    }
    return context;
  }

  /**
   * Adds at most one header per distinct pattern, and only for specs whose includeSubclasses flag
   * is set. Patterns with no candidate value are skipped without being retried.
   */
  private Step applyRequestHeaders(
      TestTirBuilder builder,
      ArgumentFlags arguments,
      Step context,
      List<CallbackSpec> headerParams,
      MemberProvider members,
      int heapVersion) {
    Set<String> used = new LinkedHashSet<>();
    // Seeding with "*" means a wildcard pattern never becomes a header name.
    used.add("*");
    for (CallbackSpec param : headerParams) {
      if (!param.includeSubclasses || used.contains(param.pattern)) {
        continue;
      }
      used.add(param.pattern);
      RankedMember candidate =
          findCandidate(
              param.pattern,
              param.scope,
              members,
              heapVersion,
              arguments.getDefiningType());
      if (candidate == null) {
        continue;
      }
      Step name =
          builder.immediate(param.pattern).markUsed();
      Step value = candidate.member.getResult();
      // The candidate's value step is recorded on the builder before addHeader refers to it.
      builder.recordStep(candidate.member.getResult());
      context =
          dataBuilder.addHeader(
              builder, context, name, value);
    }
    return context;
  }

  /**
   * With any body finders present, contentType(APPLICATION_JSON) is set once, even if no finder
   * later resolves a value. Each resolved value then adds a content(...) call holding its JSON
   * text.
   */
  private Step applyRequestBody(
      TestTirBuilder builder,
      ArgumentFlags arguments,
      Step context,
      List<NodeFinder> nodeFinders,
      MemberProvider members,
      int heapVersion) {
    if (!nodeFinders.isEmpty()) {
      // Set content type for the request builder if any bodies are detected
      Step mediaType =
          builder.staticFieldGet(
                  TypeDescriptor2.of(
                      builder.getSymbolTable().loadClass("org.springframework.http.MediaType")),
                  "APPLICATION_JSON",
                  true)
              .markUsed();
      context =
          builder.invokeInstance(
                  TypeDescriptor2.of(config.getIsolatedTypes().MockHttpServletRequestBuilder()),
                  "contentType",
                  "(Lorg/springframework/http/MediaType;)Lorg/springframework/test/web/servlet/request/MockHttpServletRequestBuilder;",
                  context,
                  mediaType);
    }
    // One ValueRequest, built from the RequestBody tag and the method signature, is shared by
    // every finder.
    ValueRequest collector =
        ValueRequest.builder(heapVersion, arguments.getDefiningType())
            .setValue("RequestBody")
            .setValue(MethodSignature.fromExecutable(arguments.getExecutable()))
            .build();
    // each body value is serialized to JSON with Jackson
    for (NodeFinder finder : nodeFinders) {
      Optional<RankedMember> solution =
          members.findBestMember(finder.source, collector);
      if (!solution.isPresent()) {
        continue;
      }
      // The member's block is added as a helper and its result marked used, so the serialization
      // call has a defined argument.
      BlockResult result = solution.get().member;
      builder.addHelper(result);
      result.getResult().markUsed();

      ClassTypeTerm objectMapperObj =
          new ClassTypeTerm(
              builder.getSymbolTable().loadClass("com.fasterxml.jackson.databind.ObjectMapper"));

      // A fresh ObjectMapper is constructed for each body, and its writeValueAsString output is
      // passed to content.
      ActStep mapperInstance =
          builder.invokeInstance(
                  objectMapperObj, "writeValueAsString", "(Ljava/lang/Object;)Ljava/lang/String;",
                  builder.construct(objectMapperObj, "()V", new Step[0]), result.getResult());

      context =
          builder.invokeInstance(
                  TypeDescriptor2.of(config.getIsolatedTypes().MockHttpServletRequestBuilder()),
                  "content",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/request/MockHttpServletRequestBuilder;",
                  context,
                  mapperInstance);
    }
    return context;
  }

  /**
   * Builds a cookie only for parameters that are required and have no default; the others are left
   * out of the request. For example, a required int cookie "sid" with a best immediate of 7 is
   * converted by String.valueOf(I) and becomes new Cookie("sid", "7"). With no cookies built,
   * context is returned unchanged.
   */
  private Step applyCookies(
      TestTirBuilder builder,
      ArgumentFlags arguments,
      Step context,
      List<CookieParameter> cookieParams,
      ClassLoaderProvider loaderProvider,
      MemberProvider members,
      int heapVersion) {
    ArrayList<Step> cookies = new ArrayList<>();
    for (CookieParameter param : cookieParams) {
      Optional<Step> request =
          param.required && param.defaultValue == null
              ? members
                  .findBestMember(
                      TypeTerms.isConstantType(param.type) ? param.type : TypeTerms.stringType,
                      ValueRequest.builder(heapVersion, arguments.getDefiningType())
                          .setLabel(param.name)
                          .build())
                  .map(
                      best -> {
                        Step name =
                            builder.immediate(param.name).markUsed();
                        assert best.member.getResult() instanceof ImmediateExpression
                            : "Best value for cookie is not an immediate";
                        Step value = best.member.getResult();
                        builder.recordStep(value);
                        // The conversion step is recorded after the raw value, so it can refer to
                        // it; String values pass through unconverted.
                        Optional<Step> convert = toStringValue(value, loaderProvider);
                        convert.ifPresent(builder::recordStep);
                        return builder.construct(
                            ArgumentFlags.fromTypeToken(cookieConstructor(loaderProvider,
                                config.getIsolatedTypes().getCookieClass().getName())),
                            name, convert.orElse(value));
                      })
              : Optional.empty();
      request.ifPresent(cookies::add);
    }
    if (!cookies.isEmpty()) {
      context = dataBuilder.addCookies(builder, context, cookies);
    }
    return context;
  }

  /**
   * The (String name, String value) constructor of the named Cookie class, resolved from this
   * build's class loader.
   */
  public static Environment cookieConstructor(ClassLoaderProvider loaderProvider, String cookieClass) {
    return loaderProvider.resolveConstructor(loaderProvider.forName(cookieClass),
        "(Ljava/lang/String;Ljava/lang/String;)V", Collections.emptyList());
  }

  // Converts a non-String step to a String with String.valueOf
  public static Optional<Step> toStringValue(
      Step input, ClassLoaderProvider loaderProvider) {
    // An empty result tells callers to use the input itself, as applyCookies does with
    // orElse(value).
    if (input.getType().matchesClass(String.class::isAssignableFrom)) {
      return Optional.empty();
    }
    // A throwaway builder only creates the call step; callers must record it on their own builder.
    TestTirBuilder stringConverter =
        TestTirBuilder.create(loaderProvider);
    if (input.getType().matchesClass(Class::isPrimitive)) {
      String description =
          (input.getType().equals(TypeTerms.shortType)
                  || input.getType().equals(TypeTerms.byteType))
              ? "I"
              : TypeTerms.getDescription(input.getType());
      return Optional.of(
          stringConverter.invokeStatic(
              String.class,
              "valueOf",
              "(" + description + ")Ljava/lang/String;",
              new Step[] {input}));
    }
    return Optional.of(
        stringConverter.invokeStatic(
            String.class,
            "valueOf",
            "(Ljava/lang/Object;)Ljava/lang/String;",
            new Step[] {input}));
  }

  /**
   * Looks up the best value for a header by label and HttpHeaderKey, searching non-constant types
   * as String. Returns null when nothing is found.
   */
  @Nullable
  public static RankedMember findCandidate(
      String label,
      TypeDescriptor2 valueType,
      MemberProvider members,
      int heapVersion,
      ClassTypeTerm usingType) {
    Optional<RankedMember> candidate =
        members.findBestMember(
            TypeTerms.isConstantType(valueType) ? valueType : TypeTerms.stringType,
            ValueRequest.builder(heapVersion, usingType)
                .setLabel(label)
                .setValue(new HttpHeaderKey(label))
                .build());
    assert !candidate.isPresent()
            || candidate.get().member.getResult() instanceof ImmediateExpression
        : "Candidate value is not an immediate";
    return candidate.orElse(null);
  }

  /**
   * Recursively replaces Collection types with their type arguments; for example, List<Set<Owner>>
   * gives {Owner}. A raw collection with no type arguments gives an empty set, which makes
   * generate skip that method.
   */
  private static Set<TypeDescriptor2> flattenTypes(TypeDescriptor2 type) {
    Set<TypeDescriptor2> types = new LinkedHashSet<>();
    if (type.getOptionalRawClass().filter(Collection.class::isAssignableFrom).isPresent()) {
      for (TypeDescriptor2 subType : type.getTypeArguments()) {
        types.addAll(flattenTypes(subType));
      }
    } else {
      types.add(type);
    }
    return types;
  }

  /**
   * Collects the declared types of parameters annotated with PathVariable, de-duplicated; for
   * example, (Long id, Long ownerId, String q) with the first two annotated gives {Long}.
   */
  private static Set<java.lang.Class<?>> getPathVariableTypes(Method m) {
    Set<java.lang.Class<?>> types = new LinkedHashSet<>();
    for (int i = 0; i != m.getParameterTypes().length; i++) {
      for (Annotation sortedParameterAnnotation :
          AnnotationFinder.getSortedParameterAnnotations(m, i)) {
        if (sortedParameterAnnotation instanceof PathVariable) {
          types.add(m.getParameterTypes()[i]);
        }
      }
    }
    return types;
  }

  /**
   * Maps each route parameter, in template order, to the member of its first-ranked candidate,
   * found by type, label and pattern, or to null if none exists.
   */
  private static LinkedHashMap<RouteParam, BlockResult> resolveValues(
      List<RouteParam> params,
      MemberProvider members,
      int heapVersion,
      ClassTypeTerm usingType) {
    LinkedHashMap<RouteParam, BlockResult> values = new LinkedHashMap<>();
    for (RouteParam param : params) {
      List<RankedMember> candidates =
          members.findMembers(
              param.argument,
              ValueRequest.builder(heapVersion, usingType)
                  .setLabel(param.name)
                  .setName(param.pattern)
                  .build());
      values.put(param, candidates.isEmpty() ? null : candidates.get(0).member);
    }
    return values;
  }

  /**
   * Adds the step to the container and returns it, so creation and registration happen in one
   * expression.
   */
  private static Step addAndReturn(Step subject, Collection<Step> container) {
    container.add(subject);
    return subject;
  }

  static void addAllTo(Collection<Step> source, Collection<Step> target) {
    source.forEach(t -> addAndReturn(t, target));
  }
}
