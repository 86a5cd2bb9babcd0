/*
 * Describes an injection target as a type term plus an optional bean name, and collects such specs
 * for a class's annotated fields, setter-style method parameters and constructor parameters. Each
 * collector pairs a spec with an InjectionStrategy that says how the value is delivered. Each spec
 * then passes through resolveDefinition, which fills a missing bean name from a qualifier declared
 * on the target type's own class. Specs round-trip through JSON objects with "type" and "beanName"
 * keys, compare by value over both fields, and sort by bean name, then by the owner name of the
 * type.
 */
package com.zalviren.cover.spring;

import com.zalviren.assertion.generator.types.TypeNormalizer;
import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@DoesNotCallUserCode
public class SpringBeanSpec extends BeanReference implements Comparable {

  /**
   * Shared type terms for Map, Set and List with every type argument left raw; they belong to no
   * instance.
   */
  public static final TypeDescriptor2 mapSpec =
      new ClassTypeTerm(Map.class, RawTypeTerm.INSTANCE, RawTypeTerm.INSTANCE);
  public static final TypeDescriptor2 setSpec = new ClassTypeTerm(Set.class, RawTypeTerm.INSTANCE);
  public static final TypeDescriptor2 listSpec = new ClassTypeTerm(List.class, RawTypeTerm.INSTANCE);

  @DoesNotCallUserCode
  private SpringBeanSpec(TypeDescriptor2 type, @Nullable String beanName) {
    super(type, beanName);
  }

  @DoesNotCallUserCode
  public static SpringBeanSpec of(TypeDescriptor2 type, @Nullable String beanName) {
    return new SpringBeanSpec(type, beanName);
  }

  /**
   * A null bean name means the bean is matched by type alone; the collectors below try to fill it
   * in from qualifiers.
   */
  public static SpringBeanSpec ofType(TypeDescriptor2 type) {
    return of(type, null);
  }

  /**
   * Every array element must be a JSONObject, or the cast throws ClassCastException; input order
   * is kept, and an empty array gives an empty list.
   */
  public static List<SpringBeanSpec> fromJsonArray(ClassLoaderProvider classLoaderProvider, JSONArray array) {
    List<SpringBeanSpec> result = new ArrayList<>();
    for (Object entry : array) {
      JSONObject beanSpec = (JSONObject) entry;
      result.add(fromJson(classLoaderProvider, beanSpec));
    }
    return result;
  }

  /**
   * The "type" string is resolved through the provider, so it must name a class that provider can
   * find; a missing "beanName" key reads as null, giving a by-type spec, which matches what toJson
   * writes for an unnamed spec.
   */
  public static SpringBeanSpec fromJson(ClassLoaderProvider classLoaderProvider, JSONObject spec) {
    Bound type = classLoaderProvider.findBound((String) spec.get("type"));
    String beanName = (String) spec.get("beanName");
    return SpringBeanSpec.of(type.toTypeTerm(), beanName);
  }

  @Override
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("type", TypeTerms.getDescriptor(type));
    result.put("beanName", beanName);
    return result;
  }

  public final SpringBeanSpec withRawType() {
    // Keeps the name but drops type arguments, e.g. List<String> named "a" becomes raw List named
    // "a"; the result is not equal to the original because type takes part in equals.
    return SpringBeanSpec.of(TypeTerms.eraseTypeArgs(type), beanName);
  }

  @Override
  @DoesNotCallUserCode
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpringBeanSpec that = (SpringBeanSpec) o;
    return Objects.equals(type, that.type) && Objects.equals(beanName, that.beanName);
  }

  @Override
  @DoesNotCallUserCode
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping the two consistent.
    return Objects.hash(type, beanName);
  }

  /**
   * Scans every field from getAllFields and keeps those with an injection or autowired annotation.
   * Each field type is resolved through self.fieldOf, and a qualifier on the field becomes the
   * bean name. Each field is paired with a FieldStrategy keyed by the field name.
   */
  @DoesNotCallUserCode
  public static List<Pair<SpringBeanSpec, InjectionStrategy>> collectAnnotatedFields(
      Bound self, SpringFactories factories) {
    return ReflectionUtils.getAllFields(self.getRawClass()).stream()
        .filter(f -> SpringAnnotations.hasInjectionAnnotation(f) || SpringAnnotations.hasAutowiredAnnotation(f))
        .map(
            f ->
                Pair.of(
                    SpringBeanSpec.of(
                        self.fieldOf(f).toTypeTerm(),
                        SpringAnnotations.findQualifierValue(f.getAnnotations(), factories)
                            .orElse(null)),
                    new InjectionStrategy.FieldStrategy(f.getName())))
        .map(p -> Pair.<SpringBeanSpec, InjectionStrategy>of(resolveDefinition(p.first, factories), p.second))
        .collect(Collectors.toList());
  }

  /**
   * Keeps fields carrying the annotation that ScanStrategy.INSTANCE.getValue() names and pairs
   * them with ValueFieldStrategy; the field gives no bean name, so resolveDefinition's type-level
   * qualifier is the only source of one.
   */
  @DoesNotCallUserCode
  public static List<Pair<SpringBeanSpec, InjectionStrategy>> collectPlainFields(
      Bound self, SpringFactories factories) {
    return ReflectionUtils.getAllFields(self.getRawClass()).stream()
        .filter(f -> ReflectionUtils2.findAnnotation(f.getAnnotations(), ScanStrategy.INSTANCE.getValue()).isPresent())
        .map(
            f ->
                Pair.of(
                    SpringBeanSpec.of(self.fieldOf(f).toTypeTerm(), null),
                    new InjectionStrategy.ValueFieldStrategy(f.getName())))
        .map(p -> Pair.<SpringBeanSpec, InjectionStrategy>of(resolveDefinition(p.first, factories), p.second))
        .collect(Collectors.toList());
  }

  /**
   * Every parameter of each method from getInjectableMethods becomes its own pair, except
   * primitive and String parameters, which are skipped. All pairs from one method share a
   * SetterStrategy for that method, so a method with two object parameters yields two pairs.
   */
  @DoesNotCallUserCode
  public static List<Pair<SpringBeanSpec, InjectionStrategy>> collectMethodParameters(
      Bound self, SpringFactories factories) {
    List<Method> overridableMethods = SpringAnnotations.getInjectableMethods(self.getRawClass());
    return overridableMethods.stream()
        .flatMap(
            m ->
                Stream.of(m.getParameters())
                    .filter(
                        param ->
                            !(param.getType().isPrimitive() || param.getType() == String.class))
                    .map(
                        param ->
                            Pair.of(
                                SpringBeanSpec.of(
                                    self.resolveType(param.getParameterizedType()).toTypeTerm(),
                                    SpringAnnotations.findQualifierValue(
                                            param.getAnnotations(), factories)
                                        .orElse(null)),
                                new InjectionStrategy.SetterStrategy(m))))
        .map(p -> Pair.<SpringBeanSpec, InjectionStrategy>of(resolveDefinition(p.first, factories), p.second))
        .collect(Collectors.toList());
  }

  @DoesNotCallUserCode
  public static List<Pair<SpringBeanSpec, InjectionStrategy>> collectConstructorParameters(
      Bound self, SpringFactories factories) {
    // With no injectable constructor the stream is empty, so constructorParams has length zero and
    // the method returns an empty list.
    Optional<Constructor> constructorOpt =
        SpringAnnotations.findInjectableConstructor(self.getRawClass());
    Type[] constructorParams =
        AccessibleClassFilter.streamOf(constructorOpt)
            .flatMap(cons -> Stream.of(cons.getGenericParameterTypes()))
            .map(TypeNormalizer::normalize)
            .toArray(Type[]::new);
    // Falls back to an empty annotation matrix when there is no constructor, matching the empty
    // parameter array.
    Annotation[][] paramAnnotations =
        constructorOpt.map(Constructor::getParameterAnnotations).orElse(new Annotation[0][0]);
    final List<Pair<SpringBeanSpec, InjectionStrategy>> result = new ArrayList<>();
    for (int i = 0; i < constructorParams.length; i++) {
      // Guards against an annotation matrix shorter than the type array; in that case null is
      // passed as the parameter's annotations.
      Annotation[] parameterAnnotations = (i < paramAnnotations.length) ? paramAnnotations[i] : null;
      final Type parameter = constructorParams[i];
      // ConstructorStrategy holds no parameter index, so the result list follows parameter order
      // and position is the only link back to the parameter.
      Pair<SpringBeanSpec, InjectionStrategy> p =
          Pair.of(
              SpringBeanSpec.of(
                  self.resolveType(parameter).toTypeTerm(),
                  SpringAnnotations.findQualifierValue(parameterAnnotations, factories).orElse(null)),
              new InjectionStrategy.ConstructorStrategy());

      result.add(Pair.of(resolveDefinition(p.first, factories), p.second));
    }
    return result;
  }

  @Override
  public String toString() {
    // Prints the type, then a space and the name when one is set, e.g. a type Foo named "primary"
    // gives "Foo primary".
    StringBuilder buffer = new StringBuilder();
    buffer.append(type);
    if (beanName != null) {
      buffer.append(" ").append(beanName);
    }
    return buffer.toString();
  }

  /**
   * Attempt to resolve bean name for the case where we have no Qualifier (common when we can assume
   * we have only one bean, but out of luck if there are multiple). By looking at attribute type, we
   * might be helped.
   */
  private static SpringBeanSpec resolveDefinition(SpringBeanSpec spec, SpringFactories factories) {
    if (spec.beanName != null) {
      // The bean name is already known.
      return spec;
    }
    // Look for a qualifier among the annotations of the concrete type.
    Optional<Class<?>> clazzRef = spec.type.getOptionalRawClass();
    // Only checked when assertions are enabled; otherwise a type with no raw class fails at get()
    // with NoSuchElementException.
    assert clazzRef.isPresent(): "Field type needs to be concrete, but we got " + spec.type;
    Class<?> concreteTypeWithAnnotation = clazzRef.get();
    // The declared annotations are taken in sorted order, so findQualifierValue scans them in a
    // fixed sequence.
    Annotation[] annotations =
        ReflectionUtils.getDeclaredAnnotationsSorted(concreteTypeWithAnnotation).toArray(new Annotation[0]);

    Optional<String> fieldAttributeScope =
        SpringAnnotations.findQualifierValue(annotations, factories);
    // A qualifier found on the class gives a new spec with the same type; otherwise the input spec
    // comes back unchanged, still unnamed.
    return fieldAttributeScope.map(s -> SpringBeanSpec.of(spec.type, s)).orElse(spec);
  }

  @Override
  @DoesNotCallUserCode
  public int compareTo(Object beanSpecObject) {
    // The argument is cast directly, so a non-SpringBeanSpec throws ClassCastException.
    SpringBeanSpec a = this,
        b = (SpringBeanSpec) beanSpecObject;

    if (a.equals(b)) {
      return 0;
    }

    int valueCompare;
    // Names decide the order only when both are set and differ, e.g. "alpha" sorts before "beta";
    // otherwise, as for a named spec against an unnamed one, the owner names of the two types
    // decide.
    if (a.beanName != null && b.beanName != null) {
      if ((valueCompare = a.beanName.compareTo(b.beanName)) != 0) {
        return valueCompare;
      }
    }

    return TypeTerms.getOwnerName(a.type).compareTo(TypeTerms.getOwnerName(b.type));
  }
}
