package com.zalviren.cover.spring;

import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.util.TirUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Describes a means for satisfying some spring bean, via annotations and a
 * "strategy", such as with a setter, adding to a collection, etc.
 */
public interface InjectionStrategy extends Comparable<InjectionStrategy> {
  /**
   * Represents the instantiation strategy: passing a value by the
   * constructor
   */
  class ConstructorStrategy implements InjectionStrategy {
    @Override
    public String toString() {
      return "by constructor";
    }

    @Override
    public final List<Step> resolve(
            final Step container,
            final com.zalviren.tir.types.Bound target,
            final ClassLoaderProvider classLoaders) {
      // Contributes no steps; under the resolve contract an empty list means no expressions.
      return Collections.emptyList();
    }

    @Override
    public final JSONObject toJson() {
      JSONObject json;

      json = new JSONObject();
      json.put("kind", "constructor");

      return json;
    }

    @Override
    public boolean equals(final Object other) {
      // Every instance equals every other, consistent with the class-based hash below.
      return other != null && getClass().equals(other.getClass());
    }

    @Override
    public int hashCode() {
      return ConstructorStrategy.class.hashCode();
    }

    @SuppressWarnings({"unchecked", "squid:S2201"})
    @Override
    public int compareTo(final InjectionStrategy other) {
      final InjectionStrategy actual;

      actual = other;
      // Constructor strategies sort first: equal to each other, before any other kind.
      if (actual instanceof ConstructorStrategy) {
        return 0;
      }

      return -1;
    }
  }

  /**
   * Represents the instantiation strategy: setting a field directly
   */
  final class FieldStrategy implements InjectionStrategy {
    private String fieldName;

    public FieldStrategy(final String fieldName) {
      this.fieldName = fieldName;
    }

    @Override
    public final String toString() {
      return new StringBuilder("by field ").append(this.fieldName)
        .toString();
    }

    @Override
    public final boolean equals(final Object other) {
      FieldStrategy exact;

      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      exact = (FieldStrategy) other;

      // Equality and hash depend only on the field name, so two strategies for the same name are
      // interchangeable.
      return Objects.equals(fieldName, exact.fieldName);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(fieldName);
    }

    @Override
    public final List<Step> resolve(
            final Step container,
            final com.zalviren.tir.types.Bound target,
            final ClassLoaderProvider classLoaders) {
      // A mock of the target type is created, then fed to a field assignment on the container
      // using the field name.
      return BlockResult.ofStep(new MockInstanceTerm(target.toTypeTerm()))
              .flatMap(target2 -> TirUtils.buildSetField(classLoaders, container, fieldName, target2))
              .getSteps();
    }

    @Override
    public final JSONObject toJson() {
      JSONObject json;

      json = new JSONObject();
      json.put("kind", "field");
      json.put("fieldName", fieldName);

      return json;
    }

    @SuppressWarnings({"unchecked", "squid:S2201"})
    @Override
    public final int compareTo(final InjectionStrategy other) {
      final InjectionStrategy actual;

      actual = other;
      if (actual instanceof FieldStrategy) {
        final FieldStrategy rhs;

        rhs = (FieldStrategy) actual;

        // Field strategies order alphabetically by field name.
        return this.fieldName.compareTo(rhs.fieldName);
      }

      if (actual instanceof ConstructorStrategy) {
        /* A field comes later if compared with a constructor */
        return 1;
      }

      // Fields sort after constructors and before any other kind.
      return -1;
    }
  }

  /**
   * Represents the instantiation strategy: calling a setter method
   */
  final class SetterStrategy implements InjectionStrategy {
    private Method method;

    public SetterStrategy(final Method method) {
      this.method = method;
    }

    @Override
    public final String toString() {
      return new StringBuilder("by setter ").append(this.method.getName())
              .toString();
    }

    @Override
    public final boolean equals(final Object other) {
      SetterStrategy actual;

      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      actual = (SetterStrategy) other;

      // Identity is the reflected Method, so overloads with different parameters are distinct
      // strategies.
      return this.method.equals(actual.method);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(this.method);
    }

    @Override
    public final List<Step> resolve(
            final Step container,
            final com.zalviren.tir.types.Bound target,
            final ClassLoaderProvider classLoaders) {
      final ArgumentFlags arguments;

      // The flags describe the setter itself; the one argument passed below is the mock.
      arguments = ArgumentFlags.fromTypeToken(
          Environment.create(Bound.of(method.getDeclaringClass()), method, new Bound[0]));

      // The setter is invoked on the container with a new mock of the target type as its only
      // argument.
      return BlockResult.ofStep(new MockInstanceTerm(target.toTypeTerm()))
              .map(target2 ->
                      new InstanceMethodExpression(arguments, container, Collections.singletonList(target2)))
              .getSteps();
    }

    @Override
    public final JSONObject toJson() {
      JSONObject json;

      json = new JSONObject();
      json.put("kind", "setter");
      json.put("class", method.getDeclaringClass().getName());
      json.put("name", method.getName());

      {
        final JSONArray parameters;

        parameters = new JSONArray();
        // Parameter types are listed so that overloads stay distinguishable in the JSON.
        for (final Class<?> parameter: this.method.getParameterTypes()) {
          parameters.add(Bound.of(parameter).getTypeName());
        }
        json.put("parameters", parameters);
      }

      return json;
    }

    @SuppressWarnings({"unchecked", "squid:S2201"})
    @Override
    public final int compareTo(final InjectionStrategy other) {
      final InjectionStrategy actual;

      actual = other;
      if (actual instanceof SetterStrategy) {
        final SetterStrategy setter;

        setter = (SetterStrategy) actual;

        // Setters compare by name only, so same-named overloads compare as 0 even though equals
        // tells them apart.
        return this.method.getName().compareTo(setter.method.getName());
      }

      if ((actual instanceof ConstructorStrategy) ||
              (actual instanceof FieldStrategy)) {
        // Setters sort after constructor and field strategies, and before collection and
        // value-field strategies.
        return 1;
      }

      return -1;
    }
  }

  /**
   * Represents the instantiation strategy: accessing a collection.
   */
  final class CollectionStrategy implements InjectionStrategy {
    @Override
    public final String toString() {
      return "by collection";
    }

    @Override
    public final boolean equals(final Object other) {
      return other != null && getClass().equals(other.getClass());
    }

    @Override
    public final int hashCode() {
      // Constant hash, as all instances are equal.
      return Objects.hash(0);
    }

    @Override
    public final List<Step> resolve(
            final Step container,
            final com.zalviren.tir.types.Bound target,
            final ClassLoaderProvider classLoaders) {
      // Contributes no steps.
      return Collections.emptyList();
    }

    @Override
    public final JSONObject toJson() {
      JSONObject json;

      json = new JSONObject();
      json.put("kind", "collection");

      return json;
    }

    @SuppressWarnings({"unchecked", "squid:S2201"})
    @Override
    public final int compareTo(final InjectionStrategy other) {
      final InjectionStrategy actual;

      actual = other;
      if (actual instanceof CollectionStrategy) {
        return 0;
      }

      // Collection strategies sort after every other kind.
      if ((actual instanceof ConstructorStrategy) ||
              (actual instanceof FieldStrategy) ||
              (actual instanceof SetterStrategy) ||
              (actual instanceof ValueFieldStrategy)) {
        return 1;
      }

      return -1;
    }
  }


  /**
   * Represents the instantiation strategy: setting a field directly to a
   * simple value
   */
  final class ValueFieldStrategy implements InjectionStrategy {
    private String fieldName;

    public ValueFieldStrategy(final String fieldName) {
      this.fieldName = fieldName;
    }

    @Override
    public final List<Step> resolve(
            final Step container,
            final com.zalviren.tir.types.Bound target,
            final ClassLoaderProvider classLoaders) {
      // Only String targets are handled; any other type yields no steps.
      if (!target.equals(Bound.STRING)) {
        return Collections.emptyList();
      }

      // The assigned literal is "value for " plus the field name; for example, field url gets
      // "value for url".
      return BlockResult.ofStep(new ImmediateExpression(target.toTypeTerm(),
              "value for " + fieldName))
              .flatMap(target2 -> TirUtils.buildSetField(classLoaders, container, fieldName, target2))
              .getSteps();
    }

    @Override
    public final JSONObject toJson() {
      JSONObject json;

      json = new JSONObject();
      json.put("kind", "valueField");
      json.put("fieldName", fieldName);

      return json;
    }

    @Override
    public final boolean equals(final Object other) {
      ValueFieldStrategy exact;

      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      exact = (ValueFieldStrategy) other;

      return Objects.equals(this.fieldName, exact.fieldName);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(fieldName);
    }

    @SuppressWarnings({"unchecked", "squid:S2201"})
    @Override
    public final int compareTo(final InjectionStrategy other) {
      final InjectionStrategy actual;

      actual = other;
      if (actual instanceof ValueFieldStrategy) {
        final ValueFieldStrategy rhs;

        rhs = (ValueFieldStrategy) actual;

        // Value fields order by field name among themselves; they sort after constructor, field
        // and setter strategies, and before collection strategies.
        return this.fieldName.compareTo(rhs.fieldName);
      }

      if ((actual instanceof ConstructorStrategy) ||
              (actual instanceof FieldStrategy) ||
              (actual instanceof SetterStrategy)) {
        return 1;
      }

      return -1;
    }
  }

  /**
   * Provide the expressions, as TIR steps, that can be used inside
   * {@code container} to instantiate a bean that has the type {@code target}.
   * Steps must return a usable instance or no results at all.
   *
   * @param container the TIR being used to instantiate the object under test.
   *                  It can be used as a handle from which to obtain Field
   *                  and Method objects that are used to initialize the bean.
   * @param target the type the bean needs to support
   * @param classLoaders the minted class loaders
   * @return every expression that can be used to make a bean within
   *         {@code container}, or an empty list if there are none.
   */
  List<Step> resolve(
          Step container,
          com.zalviren.tir.types.Bound target,
          ClassLoaderProvider classLoaders);

  /**
   * Encode the strategy to json, to allow it to be emitted within the
   * behaviour tree
   * @return an json representation of the strategy to instantiate a bean
   */
  JSONObject toJson();
}
