/*
 * Sorts one controller method parameter at a time into the buckets of an AnalysisState. The first
 * matching case wins. Request headers go to rules, cookies to visitors, request bodies to checks,
 * model attributes to predicates and persistent entities to per-field analyses. Anything else
 * becomes a named plain binding in classesByName. BindingResult, Model and ModelMap types are
 * skipped and produce nothing, as are path variables and servlet responses. State accumulates in
 * one AnalysisState across calls on the same instance, which getBindings exposes once all indexes
 * have been bound.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.analysis.constraints.AnalysisState;
import com.zalviren.analysis.hierarchy.CallbackSpec;
import com.zalviren.mapping.MappedTarget;
import com.zalviren.ast.matching.ModelAttribute2;
import com.zalviren.ast.matching.NodeFinder;
import com.zalviren.ast.matching.StreamFilter;
import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.fuzztest.shared.proxy.spring.MappedField;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class ParameterBinder {
  /**
   * Types are matched by canonical name, so both the javax and jakarta namespaces are covered
   * without loading either class.
   */
  private static final Set<String> servletResponseTypes =
      Stream.of("javax.servlet.http.HttpServletResponse", "jakarta.servlet.http.HttpServletResponse")
          .collect(CollectorUtils.toSet());

  private static final Set<String> validAnnotationNames =
      Stream.of("javax.validation.Valid", "jakarta.validation.Valid")
          .collect(CollectorUtils.toSet());

  /**
   * getBindings hands out this same instance, so callers see every parameter bound so far.
   */
  private final AnalysisState analysisState = new AnalysisState();
  private final SpringProxy annotationSupport;

  public ParameterBinder(SpringProxy annotationSupport) {
    this.annotationSupport = annotationSupport;
  }

  public final AnalysisState getBindings() {
    return analysisState;
  }

  /**
   * Index i must be valid for the parameter types, the parameter annotations and controllerParams.
   * controllerParams is read only in the final plain-binding case.
   */
  public final void bindParameter(
      ArgumentFlags flags, List<ControllerMethodParam> controllerParams, int i) {
    TypeDescriptor2 type = flags.getParameterTypes()[i];
    Annotation[] annotations = flags.getExecutable().getParameterAnnotations()[i];

    final SpringObjectConstructor constructor = annotationSupport.getSpringConstructor();
    // The annotation is matched by canonical name string; if several match, only the first is
    // used.
    final CallbackSpec requestHeader =
        Stream.of(annotations)
            .filter(
                annotation ->
                    annotation
                        .annotationType()
                        .getCanonicalName()
                        .equals("org.springframework.web.bind.annotation.RequestHeader"))
            .findFirst()
            .map(
                annotation ->
                    new CallbackSpec(
                        constructor.getRequestHeaderName(annotation),
                        constructor.isRequestHeaderRequired(annotation),
                        type))
            .orElse(null);

    // Each early return keeps a parameter in exactly one bucket. The order of the checks below
    // therefore decides which kind a parameter with several annotations is treated as.
    if (requestHeader != null) {
      analysisState.rules.add(requestHeader);
      return;
    }

    // Only the first annotation that converts to a cookie value is used.
    final CookieParameter cookie =
        Arrays.stream(annotations)
            .map(annotation -> annotationSupport.getSpringFactories().tryCastToCookieValue(annotation))
            .flatMap(AccessibleClassFilter::streamOf)
            .map(cookieValue -> CookieParameter.fromCookieValue(cookieValue, type))
            .findFirst()
            .orElse(null);

    if (cookie != null) {
      analysisState.visitors.add(cookie);
      return;
    }

    // Skip parameters of type BindingResult, Model or ModelMap
    if (type.getOptionalRawClass()
        .filter(
            clazz -> {
              // If the Spring types cannot be linked, the check yields false and the parameter is
              // not skipped. A type with no raw class skips this check entirely.
              final IsolatedTypes types = annotationSupport.getIsolatedTypes();
              return AbsorbLinkageErrors.run(
                  () ->
                      (types.BindingResult().isAssignableFrom(clazz)
                          || types.Model().isAssignableFrom(clazz)
                          || types.ModelMap().isAssignableFrom(clazz)),
                  false);
            })
        .isPresent()) {
      return;
    }

    Executable executable = flags.getExecutable();
    String pathVariableName = null;
    // The name is taken from name, then from value, then from the reflected parameter name. Here
    // only its presence matters, because path variables are supplied by the caller's precomputed
    // map.
    for (Annotation annotation : executable.getParameterAnnotations()[i]) {
      Optional<PathVariable> pathVariable =
          annotationSupport.getSpringFactories().tryCastToPathVariable(annotation);
      if (pathVariable.isPresent()) {
        pathVariableName =
            !pathVariable.get().getName().isEmpty()
                ? pathVariable.get().getName()
                : !pathVariable.get().getValue().isEmpty()
                    ? pathVariable.get().getValue()
                    : executable.getParameters()[i].getName();
        break;
      }
    }

    if (pathVariableName != null) {
      return;
    }

    // A type without a raw class is looked up as null.
    if (servletResponseTypes.contains(
        type.getOptionalRawClass().map(Class::getCanonicalName).orElse(null))) {
      return;
    }

    // Required-ness comes from the annotation through the Spring constructor helper.
    final NodeFinder requestBody =
        Stream.of(annotations)
            .filter(
                annotation ->
                    annotation
                        .annotationType()
                        .getCanonicalName()
                        .equals("org.springframework.web.bind.annotation.RequestBody"))
            .findFirst()
            .map(
                annotation ->
                    new NodeFinder(
                        type, constructor.isRequestBodyRequired(annotation)))
            .orElse(null);

    if (requestBody != null) {
      analysisState.checks.add(requestBody);
      return;
    }

    // This check runs before the persistent-entity check, so an annotated entity is treated as a
    // model attribute.
    Optional<ModelAttribute2> modelAttribute = findModelAttribute(flags, i);
    if (modelAttribute.isPresent()) {
      analysisState.predicates.add(modelAttribute.get());
      return;
    }
    // For an entity, the entity's own mapped class comes first, followed by its mapped
    // superclasses. Each of their mapped fields becomes one target. A target is required only when
    // the parameter carries Valid and the field is required; for example, a required field without
    // Valid gives false.
    List<MappedTarget> persistentEntity =
        type.getOptionalRawClass()
            .map(
                clazz -> {
                  Annotation[] localAnnotations =
                      flags.getExecutable().getParameterAnnotations()[i];
                  Optional<PersistentEntity> info =
                      annotationSupport.getSpringFactories().makePersistentEntity(clazz);
                  // Returning null makes the orElse below yield null, so non-entity types fall
                  // through to the plain binding.
                  if (!info.isPresent()) {
                    return null;
                  }

                  boolean isValidRequired =
                      Stream.of(localAnnotations)
                          .anyMatch(
                              annotation ->
                                  validAnnotationNames.contains(
                                      annotation.annotationType().getCanonicalName()));

                  final List<MappedClass> joins = new ArrayList<>();
                  joins.add(info.get().getInfo());
                  joins.addAll(info.get().getMappedSuperClasses());

                  List<MappedTarget> value = new ArrayList<>();
                  for (MappedClass join : joins) {
                    for (MappedField field : join.getMappedFields()) {
                      value.add(
                          new MappedTarget(
                              join,
                              field.getFieldName(),
                              TypeDescriptor2.of(field.getType()),
                              isValidRequired && field.isRequired()));
                    }
                  }
                  return value;
                })
            .orElse(null);

    if (persistentEntity != null) {
      analysisState.analyses.addAll(persistentEntity);
      return;
    }

    // This is false when the type has no raw class, since the filter then never runs.
    boolean isStrictlyRequired =
        type.getOptionalRawClass()
            .filter(
                clazz -> annotationSupport.getSpringConstructor().isRequiredControllerParameter(clazz, annotations))
            .isPresent();

    // If two parameters share a name, the later one overwrites the earlier binding.
    analysisState.classesByName.put(
        controllerParams.get(i).getName(), new StreamFilter(type, isStrictlyRequired));
  }

  /**
   * Annotations are gathered with inherited ones included, and only the first ModelAttribute found
   * decides the result. The method returns empty when there is none or when a name cannot be
   * derived.
   */
  private Optional<ModelAttribute2> findModelAttribute(ArgumentFlags flags, int index) {
    TypeDescriptor2 type = flags.getParameterTypes()[index];
    List<Annotation> annotations =
        AnnotationFinder.getParameterAnnotationsWithInherited(flags.getExecutable(), index);
    for (Annotation annotation : annotations) {
      Optional<com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute> attributeValue =
          annotationSupport.getSpringFactories().tryCastToModelAttribute(annotation);

      if (!attributeValue.isPresent()) {
        continue;
      }

      String modelName = attributeValue.get().name;
      // An empty name is derived only for a method (Spring derives it from the method's
      // parameter). A constructor's is kept empty.
      if (!flags.isConstructor() && modelName.isEmpty()) {
        try {
          // The cast relies on the isConstructor check above, which keeps constructors out of this
          // branch.
          modelName = annotationSupport.getSpringFactories().getVariableNameForParameter(
                  (Method) flags.getExecutable(), index);
        } catch (LibraryLinkageException e) {
          // The parameter name could not be resolved
          return Optional.empty();
        }
      }
      return Optional.of(new ModelAttribute2(type, modelName));
    }

    return Optional.empty();
  }
}
