/*
 * Collects the three parts of a test context setup: resource locations, configuration classes and
 * initializer class names. Each part is kept in an insertion-ordered set, so duplicates collapse
 * and order is kept. The parts are converted to annotation parameters (toMap, used by
 * Annotation2.contextConfiguration), to text and to JSON, each time emitting only the non-empty
 * parts under the keys locations, classes and initializers. fromJson builds an instance back,
 * loading classes through a ClassLoaderProvider.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds key/values for {@link org.springframework.test.context.ContextConfiguration}
 * or {@link org.springframework.test.context.web.WebAppConfiguration} including resource locations
 * , annotated classes and context initializers.
 */
public final class TestContextSettings {

  private final Set<String> resourceLocations;

  private final Set<ClassName> contextInitializerClasses;

  /**
   * Not final because setClasses replaces the whole set so that the given classes come first.
   */
  private Set<Class<?>> configurationClasses;

  public static TestContextSettings empty() {
    return new TestContextSettings();
  }

  public static TestContextSettings of(Collection<Class<?>> annotatedClasses) {
    return new TestContextSettings(Collections.emptyList(), annotatedClasses, Collections.emptyList());
  }

  public static TestContextSettings ofClasses(Class<?>... classes) {
    return of(Arrays.asList(classes));
  }

  public static TestContextSettings ofLocations(Collection<String> locations) {
    return new TestContextSettings(locations, Collections.emptyList(),
        Collections.emptyList());
  }

  /**
   * Package-private; code outside the package uses empty().
   */
  TestContextSettings() {
    this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  private TestContextSettings(
      Collection<String> resourceLocations,
      Collection<Class<?>> annotatedClasses,
      Collection<ClassName> contextInitializerClasses) {
    // Each collection is copied into a new LinkedHashSet, so later changes to the arguments do not
    // reach this instance, and a repeated element keeps its first position.
    this.resourceLocations = new LinkedHashSet<>(resourceLocations);
    this.configurationClasses = new LinkedHashSet<>(annotatedClasses);
    this.contextInitializerClasses = new LinkedHashSet<>(contextInitializerClasses);
  }

  public final boolean isEmpty() {
    return resourceLocations.isEmpty()
        && configurationClasses.isEmpty()
        && contextInitializerClasses.isEmpty();
  }

  public final boolean hasLocations() {
    return !resourceLocations.isEmpty();
  }

  /**
   * Returns the stored set itself, so adding to it changes these settings.
   */
  public final Set<String> getLocations() {
    return resourceLocations;
  }

  /**
   * True if at least one initializer was not already present.
   */
  public final boolean addInitializers(final Collection<ClassName> initializers) {
    return contextInitializerClasses.addAll(initializers);
  }

  public final Set<Class<?>> getClasses() {
    // Read-only view over the set held at call time. After setClasses replaces the field, a view
    // taken earlier still shows the old set.
    return Collections.unmodifiableSet(configurationClasses);
  }

  public final boolean hasClass(final Class<?> clazz) {
    return configurationClasses.contains(clazz);
  }

  public final boolean removeClass(final Class<?> clazz) {
    return configurationClasses.remove(clazz);
  }

  public final boolean addClasses(final Collection<Class<?>> classes) {
    return configurationClasses.addAll(classes);
  }

  public final boolean removeClasses(final Class<?>... classes) {
    // True if any of the given classes was present and removed.
    return configurationClasses.removeAll(Arrays.asList(classes));
  }

  public final boolean setClasses(final Collection<Class<?>> classes) {
    // True only when some given class is missing from the set; a pure reordering reports false
    // even though the set is rebuilt.
    boolean hasChanged = !configurationClasses.containsAll(classes);
    // Given classes come first in their own order, followed by existing ones not among them, and
    // nothing is removed. Existing {A, B} with given [C, A] becomes {C, A, B} and returns true;
    // given [B, A], it becomes {B, A} and returns false.
    final LinkedHashSet<Class<?>> result = new LinkedHashSet<>();
    result.addAll(classes);
    result.addAll(configurationClasses);
    configurationClasses = result;
    return hasChanged;
  }

  public final Map<String, AnnotationValue> toMap() {
    // Insertion order puts locations before classes and classes before initializers. Empty parts
    // are left out, so empty settings give an empty map.
    final Map<String, AnnotationValue> params = new LinkedHashMap<>();
    if (!resourceLocations.isEmpty()) {
      params.put("locations", locationsValue(resourceLocations));
    }
    if (!configurationClasses.isEmpty()) {
      params.put("classes", classesValue(configurationClasses));
    }
    if (!contextInitializerClasses.isEmpty()) {
      params.put("initializers", initializersValue(contextInitializerClasses));
    }
    return params;
  }

  /**
   * Each class becomes a ClassValue of its ClassName, all inside one ArrayValue in set order.
   */
  private static AnnotationValue.ArrayValue classesValue(final Collection<Class<?>> classes) {
    final List<AnnotationValue> cvList =
        classes
            .stream()
            .map(ClassName::fromClass)
            .map(AnnotationValue.ClassValue::new)
            .collect(Collectors.toList());
    return new AnnotationValue.ArrayValue(cvList);
  }

  private static AnnotationValue.ArrayValue initializersValue(
      final Collection<ClassName> initializers) {
    final List<AnnotationValue> cvList =
        initializers.stream().map(AnnotationValue.ClassValue::new).collect(Collectors.toList());
    return new AnnotationValue.ArrayValue(cvList);
  }

  private static AnnotationValue.ArrayValue locationsValue(final Collection<String> locations) {
    final List<AnnotationValue> svList =
        locations.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
    return new AnnotationValue.ArrayValue(svList);
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    // A ", " is added only when something came before. Settings with only classes and initializers
    // give "classes = ..., initializers = ..." with no leading separator, and empty settings give
    // an empty string.
    if (!resourceLocations.isEmpty()) {
      sb.append("locations = ").append(locationsValue(resourceLocations).asString());
    }
    if (!configurationClasses.isEmpty()) {
      if (sb.length() != 0) sb.append(", ");
      sb.append("classes = ").append(classesValue(configurationClasses).asString());
    }
    if (!contextInitializerClasses.isEmpty()) {
      if (sb.length() != 0) sb.append(", ");
      sb.append("initializers = ")
          .append(initializersValue(contextInitializerClasses).asString());
    }
    return sb.toString();
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final TestContextSettings that = (TestContextSettings) o;
    // Set equality ignores order, so settings with the same members in different orders are equal
    // even though toMap lists them differently.
    return Objects.equals(resourceLocations, that.resourceLocations)
        && Objects.equals(configurationClasses, that.configurationClasses)
        && Objects.equals(contextInitializerClasses, that.contextInitializerClasses);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(resourceLocations, configurationClasses, contextInitializerClasses);
  }

  public final JSONObject toJson() {
    final JSONObject result = new JSONObject();
    // Follows the same omission rule as toMap; each part is written through its ArrayValue's
    // toJson.
    if (!resourceLocations.isEmpty()) {
      result.put("locations", locationsValue(resourceLocations).toJson());
    }
    if (!configurationClasses.isEmpty()) {
      result.put("classes", classesValue(configurationClasses).toJson());
    }
    if (!contextInitializerClasses.isEmpty()) {
      result.put("initializers", initializersValue(contextInitializerClasses).toJson());
    }
    return result;
  }

  public static TestContextSettings fromJson(
      final JSONObject json, final ClassLoaderProvider classLoaderProvider) {
    // An absent key leaves that part empty. A present key must hold a JSONArray, or the cast
    // throws ClassCastException.
    List<String> resourceLocations = Collections.emptyList();
    List<Class<?>> annotatedClasses = Collections.emptyList();
    List<ClassName> contextInitializerClasses = Collections.emptyList();
    if (json.containsKey("locations")) {
      final JSONArray locations = (JSONArray) json.get("locations");
      final List<String> locationStrings = new ArrayList<>();
      for (final Object o : locations) {
        // Each element is taken by toString, so non-string entries become their text.
        locationStrings.add(o.toString());
      }
      resourceLocations = locationStrings;
    }
    if (json.containsKey("classes")) {
      final JSONArray classes = (JSONArray) json.get("classes");
      annotatedClasses = classesFromJson(classes, classLoaderProvider);
    }
    if (json.containsKey("initializers")) {
      final JSONArray classes = (JSONArray) json.get("initializers");
      contextInitializerClasses = initializersFromJson(classes);
    }
    return new TestContextSettings(
        resourceLocations, annotatedClasses, contextInitializerClasses);
  }

  private static List<Class<?>> classesFromJson(
      final JSONArray classes, final ClassLoaderProvider classLoaderProvider) {
    try {
      final List<Class<?>> result = new ArrayList<>();
      // Each element must be a JSONObject with a className entry. The class is loaded by its
      // binary name from the provider's class loader, so it must be loadable there.
      for (final Object o : classes) {
        final JSONObject classJson = (JSONObject) o;
        final ClassName className =
            ClassName.fromJsonObject(classJson.get("className"));
        final Class<?> clazz =
            classLoaderProvider.getClassLoader().loadClass(className.getBinaryClassName());
        result.add(clazz);
      }
      return result;
    } catch (Throwable t) {
      // sneakyThrow never returns; the throw keyword only tells the compiler that this path ends.
      throw sneakyThrow(t);
    }
  }

  /**
   * Unlike classesFromJson, names are kept as ClassName values and no class is loaded.
   */
  private static List<ClassName> initializersFromJson(final JSONArray classes) {
    final List<ClassName> result = new ArrayList<>();
    for (final Object o : classes) {
      final JSONObject classJson = (JSONObject) o;
      final ClassName clazz = ClassName.fromJsonObject(classJson.get("className"));
      result.add(clazz);
    }
    return result;
  }

  /** Rethrows the given throwable unchanged, checked exceptions included. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
      throws T {
    // At the call site T is inferred as RuntimeException, so no throws clause is needed there.
    // Erasure makes the cast a no-op, so the original throwable propagates.
    throw (T) thrown;
  }
}
