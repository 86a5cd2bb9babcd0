/*
 * Models an annotation as a SpringTestAnnotation kind plus a map from parameter name to
 * AnnotationValue. Static factories build the common forms: context configuration from
 * TestContextSettings, autowiring, test property sources, active profiles and dirties-context.
 * Static helpers search a list of annotations by kind. Two instances are equal when their kinds
 * match and each parameter name maps to an equal value.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Java annotation where annotation parameters can be any value supported
 * by the Java language.
 */
public final class Annotation2 {
  private final SpringTestAnnotation kind;
  // Keys are parameter names
  private final Map<String, AnnotationValue> params;

  public Annotation2(final SpringTestAnnotation kind) {
    // An empty immutable map stands for an annotation written with no arguments.
    this(kind, Collections.<String, AnnotationValue>emptyMap());
  }

  public Annotation2(final SpringTestAnnotation kind, final AnnotationValue value) {
    // Binds the single value to the name "value", the parameter Java lets an annotation set
    // without naming it; the resulting map is immutable.
    this(kind, Collections.singletonMap("value", value));
  }

  /**
   * The map is stored as given; testProperties passes a LinkedHashMap, so toString lists its
   * parameters in insertion order.
   */
  public Annotation2(
      final SpringTestAnnotation kind,
      final Map<String, AnnotationValue> params) {
    this.kind = kind;
    this.params = params;
  }

  public final SpringTestAnnotation getKind() {
    return kind;
  }

  public final Map<String, AnnotationValue> getParams() {
    return params;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Annotation2 that = (Annotation2) o;
    // Kind is an enum, so == is enough. Checking the key sets first means that each get on
    // that.params below looks up a name the other map also has, so values are compared name by
    // name.
    return kind == that.kind
        && params.keySet().equals(that.params.keySet())
        && params
            .entrySet()
            .stream()
            .allMatch(e -> e.getValue().equals(that.params.get(e.getKey())));
  }

  @Override
  public final int hashCode() {
    return Objects.hash(kind, params);
  }

  @Override
  public final String toString() {
    // For autowired() this gives Annotation{kind=AUTOWIRED, params={}}; entries are joined by a
    // comma with no space.
    final StringBuilder sb = new StringBuilder();
    sb.append("Annotation{")
        .append("kind=")
        .append(kind)
        .append(", ")
        .append("params={");
    sb.append(
            params
                .entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",")))
        .append("}}");
    return sb.toString();
  }

  public static boolean hasAnnotation(
      final List<Annotation2> annotations, final SpringTestAnnotation kind) {
    // Matches on kind only and ignores parameters; an empty list gives false.
    return annotations.stream().anyMatch(a -> a.kind.equals(kind));
  }

  public static Annotation2 contextConfiguration(final TestContextSettings settings) {
    // Only the non-empty parts of the settings become parameters, so empty settings give an
    // annotation with no arguments.
    return new Annotation2(SpringTestAnnotation.CONTEXT_CONFIGURATION, settings.toMap());
  }

  public static Annotation2 autowired() {
    return new Annotation2(SpringTestAnnotation.AUTOWIRED);
  }

  public static Collection<Annotation2> testProperties(
      final List<String> values, final List<String> properties) {
    // The LinkedHashMap keeps "value" ahead of "properties". This returns one annotation even when
    // both lists are empty, and that annotation then has no parameters. For example, values
    // ["a.properties"] with no properties gives params holding only "value": an array with one
    // string.
    final Map<String, AnnotationValue> params = new LinkedHashMap<>();
    if (!values.isEmpty()) {
      final List<AnnotationValue> avs =
          values.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
      params.put("value", new AnnotationValue.ArrayValue(avs));
    }
    if (!properties.isEmpty()) {
      final List<AnnotationValue> avs =
          properties.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
      params.put("properties", new AnnotationValue.ArrayValue(avs));
    }
    return Collections.singletonList(
        new Annotation2(SpringTestAnnotation.TEST_PROPERTY_SOURCE, params));
  }

  public static Collection<Annotation2> activeProfiles(final Collection<String> p) {
    // With no profiles there is no annotation at all, so callers get an empty collection rather
    // than an annotation with an empty array.
    if (p.isEmpty()) {
      return Collections.emptyList();
    }
    final List<AnnotationValue> avs =
        p.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
    final Map<String, AnnotationValue> params =
        Collections.singletonMap("value", new AnnotationValue.ArrayValue(avs));
    return Collections.singletonList(new Annotation2(SpringTestAnnotation.ACTIVE_PROFILES, params));
  }

  public static boolean hasTransactionalOrJpaTest(final List<Annotation2> a) {
    return hasAnnotation(a, SpringTestAnnotation.TRANSACTIONAL)
        || hasAnnotation(a, SpringTestAnnotation.DATA_JPA_TEST);
  }

  public static Annotation2 dirtiesContext() {
    // Sets classMode to the constant AFTER_EACH_TEST_METHOD of the nested enum
    // DirtiesContext.ClassMode. In Spring this marks the context dirty after each test method, so
    // the context is rebuilt for the next one.
    return new Annotation2(
        SpringTestAnnotation.DIRTIES_CONTEXT,
        Collections.singletonMap(
            "classMode",
            new AnnotationValue.EnumConstantValue(
                new ClassName(
                        "org.springframework.test.annotation", "DirtiesContext")
                    .nestedClass("ClassMode"),
                "AFTER_EACH_TEST_METHOD")));
  }
}
