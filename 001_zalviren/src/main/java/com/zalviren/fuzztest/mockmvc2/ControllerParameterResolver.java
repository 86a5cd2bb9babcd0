/*
 * Turns a controller method's parameters into the context a generated MockMvc-style test needs:
 * pre-built path variable values, named argument steps, and session attribute values. It first
 * checks that every path variable has a value, unless a Map parameter annotated as a path variable
 * is present. It then hands each parameter index to a fresh ParameterBinder. The plain bindings
 * are resolved into steps through ArgumentFactory on one shared TestTirBuilder. Finally, model
 * attributes listed in the controller class's SessionAttributes annotation are given values from
 * the second MemberProvider.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.analysis.constraints.AnalysisState;
import com.zalviren.ast.matching.ModelAttribute2;
import com.zalviren.ast.matching.StreamFilter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.cover.util.PathSearch;
import com.zalviren.fuzztest.rules.ContextPredicates;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only collaborators set in the constructor, so one resolver can serve many resolve calls.
 */
public final class ControllerParameterResolver {
  private final ClassLoaderProvider typeResolver;
  private final ArgumentFactory modelFactory;
  private final SpringProxy annotationSupport;

  /**
   * @param annotationSupport Used to inspect the controller's Spring annotations.
   * @param typeResolver Used to create the test TIR builder.
   */
  public ControllerParameterResolver(
      SpringProxy annotationSupport, ArgumentFactory modelFactory, ClassLoaderProvider typeResolver) {
    this.annotationSupport = annotationSupport;
    this.modelFactory = modelFactory;
    this.typeResolver = typeResolver;
  }

  /**
   * @param flags The target method.
   * @param controllerParams The controller details. This is used to discover the parameter names.
   * @param pathVariables A pre-computed set of values for path variables
   * @param provider The provider used for constructing arguments.
   * @param waiver The provider used for constructing session attribute values.
   * @param depth The depth used when constructing session attribute values.
   * @return The collected path variables, parameter bindings and session attributes.
   */
  public final ContextPredicates resolve(
      ArgumentFlags flags,
      List<ControllerMethodParam> controllerParams,
      LinkedHashMap<RouteParam, BlockResult> pathVariables,
      MemberProvider provider,
      MemberProvider waiver,
      ClassTypeTerm testTypeTerm,
      ClassInfoIndex classInfoIndex,
      int depth) {
    // Skip the null check when a Map parameter is annotated as a path variable
    boolean hasPathVariableMap = false;
    // The label lets the inner annotation loop end both loops once one matching parameter is
    // found. The check passes for any parameter type a Map can be assigned to, such as Map or
    // Object.
    outer:
    for (Parameter parameter : flags.getExecutable().getParameters()) {
      if (!parameter.getType().isAssignableFrom(Map.class)) {
        continue;
      }

      for (Annotation annotation : parameter.getAnnotations()) {
        if (annotationSupport.getSpringFactories().tryCastToPathVariable(annotation).isPresent())
        {
          hasPathVariableMap = true;
          break outer;
        }
      }
    }

    // A null value marks a path variable that could not be built. With no path-variable Map to
    // fall back on, the test cannot be assembled, so resolving fails here instead of emitting a
    // broken request.
    if (!hasPathVariableMap
        && pathVariables.entrySet().stream().anyMatch(entry -> (entry.getValue() == null))) {
      throw new BaseException(
          new UnexpectedMessage(
              "Controller method has a path variable parameter which couldn't be constructed"));
    }

    // Each call fills and returns its own instance, so nothing from earlier calls is carried over.
    ContextPredicates result = new ContextPredicates();
    // Names are copied in the LinkedHashMap's insertion order, so the pairs keep the order the
    // caller computed.
    for (Map.Entry<RouteParam, BlockResult> entry : pathVariables.entrySet()) {
      result.namedResults.add(Pair.of(entry.getKey().name, entry.getValue()));
    }

    // The binder accumulates state across calls, so it must be new per resolve and see every index
    // before getBindings is read.
    ParameterBinder binder = new ParameterBinder(annotationSupport);
    for (int i = 0; i < flags.getParameterTypes().length; ++i) {
      binder.bindParameter(flags, controllerParams, i);
    }

    AnalysisState bindings = binder.getBindings();
    result.analysisState = bindings;

    // One builder is shared by all plain bindings, so their construction steps pile up in a single
    // list.
    TestTirBuilder builder = TestTirBuilder.create(typeResolver);
    for (Map.Entry<String, StreamFilter> filter : bindings.classesByName.entrySet()) {
      Step root =
          ArgumentFactory.resolve(
              filter.getValue().root, builder, provider, testTypeTerm, classInfoIndex);
      // Each entry keeps the binding's inclusive flag alongside the resolved root step, keyed by
      // the parameter name the binder used.
      result.bindings.put(filter.getKey(), new PathSearch(root, filter.getValue().inclusive));
    }

    // This runs after the loop so the steps for every binding are already in the builder when they
    // are copied.
    MvcTestGenerator.addAllTo(builder.getSteps(), result.steps);

    List<ModelAttribute2> model = bindings.predicates;

    Map<String, BlockResult> variables;
    ClassTypeTerm owner = flags.getDefiningType();
    // Only the first annotation that converts to SessionAttributes is used; any others are
    // ignored.
    Optional<SessionAttributes> sessionAttributes =
        ReflectionUtils.getAllAnnotations(owner.getRawClass()).stream()
            .map(annotation -> annotationSupport.getSpringFactories().tryCastToSessionAttributes(annotation))
            .flatMap(AccessibleClassFilter::streamOf)
            .findFirst();

    if (!sessionAttributes.isPresent()) {
      variables = Collections.emptyMap();
    } else {
      Set<String> names =
          Arrays.stream(sessionAttributes.get().names).collect(CollectorUtils.toSet());
      Set<Class<?>> types =
          Arrays.stream(sessionAttributes.get().types).collect(CollectorUtils.toSet());

      // An attribute counts as a session attribute when its name is listed or its raw class is
      // listed among the annotation's types. For example, names {"cart"} selects attribute "cart"
      // whatever its type.
      List<ModelAttribute2> sessionModel =
          model.stream()
              .filter(
                  attr ->
                      names.contains(attr.name)
                          || types.contains(attr.type.getOptionalRawClass().orElse(null)))
              .collect(Collectors.toList());

      variables = new LinkedHashMap<>();
      // An attribute for which no member is found is left out of the map, not mapped to null. A
      // later attribute with the same name overwrites an earlier one.
      for (ModelAttribute2 attr : sessionModel) {
        waiver
            .findBestMember(
                attr.type,
                ValueRequest.builder(depth, owner).setLabel(attr.name).build())
            .ifPresent(generated -> variables.put(attr.name, generated.member));
      }
    }
    // When the class has no SessionAttributes annotation, this is an immutable empty map.
    result.resultsByName = variables;
    return result;
  }
}
