package com.zalviren.tir.types;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.types.model.TypeInformation;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The runtime type that a value is known to have: a class, a parameterized class (with its
 * arguments and, for an inner class of a generic class, its enclosing type), an array of such a
 * type, or a wildcard that is known only by its upper bounds and lower bound ({@link #UNBOUNDED}
 * when nothing is known).
 * <p>
 * Names and descriptors are those of the raw class; a wildcard stands for its first upper bound,
 * or Object.
 */
public final class Bound {

  /** Which side of a wildcard a bound limits. */
  public enum Kind {
    UpperBound,
    LowerBound
  }

  private static final Bound[] NONE = new Bound[0];

  /** Nothing is known about the type (the wildcard <code>?</code>). */
  public static final Bound UNBOUNDED = new Bound(null, null, null, NONE, null, null);

  public static final Bound OBJECT = of(Object.class);

  public static final Bound STRING = of(String.class);

  /** The bound of a type variable that nothing constrains. */
  public static final Bound DEFAULT = OBJECT;

  private final @Nullable Class<?> rawClass;
  private final @Nullable Bound component;
  private final @Nullable Bound enclosing;
  private final Bound[] arguments;
  private final @Nullable Bound[] upperBounds;
  private final @Nullable Bound lowerBound;

  private Bound(@Nullable Class<?> rawClass, @Nullable Bound component, @Nullable Bound enclosing,
      Bound[] arguments, @Nullable Bound[] upperBounds, @Nullable Bound lowerBound) {
    this.rawClass = rawClass;
    this.component = component;
    this.enclosing = enclosing;
    this.arguments = arguments;
    this.upperBounds = upperBounds;
    this.lowerBound = lowerBound;
  }

  public static Bound of(Class<?> cls) {
    return new Bound(cls, null, null, NONE, null, null);
  }

  public static Bound of(Class<?> rawClass, Bound[] arguments) {
    return new Bound(rawClass, null, null, arguments.clone(), null, null);
  }

  public static Bound of(Class<?> rawClass, Bound enclosing, Bound[] arguments) {
    // An enclosing type that carries no arguments adds nothing to the raw class.
    return new Bound(rawClass, null, enclosing.isPlainClass() ? null : enclosing, arguments.clone(),
        null, null);
  }

  /**
   * An array of component. An array of a plain class is that array class.
   */
  public static Bound of(Bound component) {
    if (component.isPlainClass()) {
      return of(ReflectionUtils2.getArrayClass(component.rawClass));
    }
    return new Bound(ReflectionUtils2.getArrayClass(component.getRawClass()), component, null, NONE,
        null, null);
  }

  /**
   * A wildcard known by one bound of the given kind (<code>? extends bound</code> or
   * <code>? super bound</code>).
   */
  public static Bound of(Kind kind, Bound bound) {
    return kind == Kind.UpperBound ? wildcard(List.of(bound), null) : wildcard(List.of(), bound);
  }

  private static Bound wildcard(List<Bound> upperBounds, @Nullable Bound lowerBound) {
    if (upperBounds.isEmpty() && lowerBound == null) {
      return UNBOUNDED;
    }
    return new Bound(null, null, null, NONE,
        upperBounds.isEmpty() ? null : upperBounds.toArray(NONE), lowerBound);
  }

  private boolean isPlainClass() {
    return rawClass != null && component == null && enclosing == null && arguments.length == 0;
  }

  /**
   * The class of a value of this type: the erasure, and for a wildcard that of its first upper
   * bound.
   */
  public Class<?> getRawClass() {
    if (rawClass != null) {
      return rawClass;
    }
    return upperBounds == null ? Object.class : upperBounds[0].getRawClass();
  }

  public ClassName getRawClassName() {
    return ClassName.fromClass(getRawClass());
  }

  public Bound[] getTypeArguments() {
    return arguments.clone();
  }

  /**
   * The arguments of a class type, or null for a wildcard, which has none to give.
   */
  @Nullable
  public TypeInformation getTypeInformation() {
    return rawClass == null ? null : new TypeInformation(arguments);
  }

  public boolean isParameterized() {
    return arguments.length > 0;
  }

  public boolean isArray() {
    return getRawClass().isArray();
  }

  public boolean isPrimitive() {
    return getRawClass().isPrimitive();
  }

  /** Whether a test writes a value of this type as a literal: a primitive, its box, a String. */
  public boolean isLiteral() {
    Class<?> cls = getRawClass();
    return (cls.isPrimitive() && cls != void.class) || cls == String.class
        || (ReflectionUtils2.toPrimitiveClass(cls) != cls && cls != Void.class);
  }

  /** The bound of an array's elements. */
  public Bound getElementBound() {
    return component != null ? component : of(getRawClass().getComponentType());
  }

  /** The slashed name of the raw class, e.g. <code>java/sql/Date</code>. */
  public String getInternalName() {
    return Type.getInternalName(getRawClass());
  }

  /** The JVM descriptor of the raw class, e.g. <code>Ljava/lang/String;</code> or <code>I</code>. */
  public String getDescriptor() {
    return Type.getDescriptor(getRawClass());
  }

  /** The qualified (source) name of the raw class, with dots between nested classes. */
  public String getClassName() {
    Class<?> cls = getRawClass();
    return cls.getCanonicalName() != null ? cls.getCanonicalName() : cls.getName();
  }

  /** The binary name of the raw class, as {@link Class#getName()} gives it. */
  public String getFullName() {
    return getRawClass().getName();
  }

  /** The name of the type with its arguments, e.g. <code>java.util.List&lt;java.lang.String&gt;</code>. */
  public String getTypeName() {
    return toString();
  }

  public String packageName() {
    return ClassNames.getPackageName(elementClass());
  }

  /**
   * The name of the raw class alone, without arguments, as the class loader knows it (binary
   * name, e.g. <code>java.util.Map$Entry</code>).
   */
  public String simpleName() {
    return getRawClass().getName();
  }

  /** The qualified name of the top-level class that declares this type's class. */
  public String ownerName() {
    return ClassName.fromClass(elementClass()).getOutermostClassName().getQualifiedClassName();
  }

  public boolean isAnonymousOrLocal() {
    Class<?> cls = elementClass();
    return cls.isAnonymousClass() || cls.isLocalClass();
  }

  private Class<?> elementClass() {
    Class<?> cls = getRawClass();
    while (cls.isArray()) {
      cls = cls.getComponentType();
    }
    return cls;
  }

  /**
   * For a wildcard its upper bounds, for a class its direct supertypes (superclass and interfaces)
   * with this type's arguments put in; null when there are none.
   */
  @Nullable
  public Bound[] getUpperBounds() {
    if (rawClass == null) {
      return upperBounds == null ? null : upperBounds.clone();
    }
    List<Bound> supertypes = new ArrayList<>();
    if (rawClass.getGenericSuperclass() != null) {
      supertypes.add(resolveType(rawClass.getGenericSuperclass()));
    }
    for (java.lang.reflect.Type implemented : rawClass.getGenericInterfaces()) {
      supertypes.add(resolveType(implemented));
    }
    return supertypes.isEmpty() ? null : supertypes.toArray(NONE);
  }

  /** The lower bound of a wildcard (<code>? super T</code>), else null. */
  @Nullable
  public Bound getLowerBound() {
    return lowerBound;
  }

  /**
   * Whether a value of this type is a value of other, judged by the classes (a runtime type does
   * not check arguments). Every type is a subtype of a wildcard whose upper bounds it meets.
   */
  public boolean isSubtypeOf(Bound other) {
    if (other.rawClass == null) {
      return other.upperBounds == null
          || Arrays.stream(other.upperBounds).allMatch(this::isSubtypeOf);
    }
    return other.rawClass.isAssignableFrom(getRawClass());
  }

  /**
   * The type of the named field as seen in this type (looked up from this class upwards).
   */
  public Bound fieldNamed(String fieldName) {
    return fieldOf(ReflectionUtils2.findField(getRawClass(), fieldName));
  }

  /**
   * The type of field as seen in this type: the declaring class's type variables are replaced by
   * the arguments this type gives them.
   */
  public Bound fieldOf(Field field) {
    Bound owner = findSupertype(field.getDeclaringClass());
    return (owner == null ? this : owner).resolveType(field.getGenericType());
  }

  @Nullable
  public Bound findSupertype(Class<?> cls) {
    if (rawClass == cls) {
      return this;
    }
    Bound[] supertypes = getUpperBounds();
    if (supertypes != null) {
      for (Bound supertype : supertypes) {
        Bound found = supertype.findSupertype(cls);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The bound of a reflected type written inside this type's class: its type variables stand for
   * this type's arguments; a variable this type gives no argument for is known by its bounds.
   */
  public Bound resolveType(java.lang.reflect.Type type) {
    return resolve(type, new HashSet<>());
  }

  private Bound resolve(java.lang.reflect.Type type, Set<TypeVariable<?>> visiting) {
    if (type instanceof Class<?>) {
      return of((Class<?>) type);
    } else if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      java.lang.reflect.Type[] actual = parameterized.getActualTypeArguments();
      Bound[] resolved = new Bound[actual.length];
      for (int i = 0; i < actual.length; i++) {
        resolved[i] = resolve(actual[i], visiting);
      }
      Class<?> raw = (Class<?>) parameterized.getRawType();
      if (parameterized.getOwnerType() instanceof ParameterizedType) {
        return of(raw, resolve(parameterized.getOwnerType(), visiting), resolved);
      }
      return of(raw, resolved);
    } else if (type instanceof GenericArrayType) {
      return of(resolve(((GenericArrayType) type).getGenericComponentType(), visiting));
    } else if (type instanceof TypeVariable<?>) {
      TypeVariable<?> variable = (TypeVariable<?>) type;
      Bound argument = argumentFor(variable);
      if (argument != null) {
        return argument;
      }
      if (!visiting.add(variable)) {
        // a bound that names the variable itself (T extends Comparable<T>)
        return UNBOUNDED;
      }
      List<Bound> bounds = new ArrayList<>();
      for (java.lang.reflect.Type bound : variable.getBounds()) {
        if (bound != Object.class) {
          bounds.add(resolve(bound, visiting));
        }
      }
      visiting.remove(variable);
      return wildcard(bounds, null);
    } else if (type instanceof WildcardType) {
      WildcardType wildcard = (WildcardType) type;
      List<Bound> bounds = new ArrayList<>();
      for (java.lang.reflect.Type bound : wildcard.getUpperBounds()) {
        if (bound != Object.class) {
          bounds.add(resolve(bound, visiting));
        }
      }
      java.lang.reflect.Type[] lower = wildcard.getLowerBounds();
      return wildcard(bounds, lower.length == 0 ? null : resolve(lower[0], visiting));
    }
    throw new IllegalArgumentException("No bound for " + type);
  }

  /**
   * The type term of this runtime type. A generic class given without arguments is a raw type; a
   * wildcard becomes a wildcard term with its first upper bound and its lower bound.
   */
  public TypeDescriptor2 toTypeTerm() {
    if (rawClass == null) {
      return new WildcardTypeTerm(upperBounds == null ? null : upperBounds[0].toTypeTerm(),
          lowerBound == null ? List.of() : List.of(lowerBound.toTypeTerm()));
    }
    if (component != null) {
      return new ArrayTypeTerm(component.toTypeTerm());
    }
    if (arguments.length == 0) {
      return TypeDescriptor2.of(rawClass, true);
    }
    TypeDescriptor2[] argumentTerms =
        Arrays.stream(arguments).map(Bound::toTypeTerm).toArray(TypeDescriptor2[]::new);
    return ClassTypeTerm.create(rawClass,
        enclosing == null ? null : (ClassTypeTerm) enclosing.toTypeTerm(), argumentTerms);
  }

  @Nullable
  private Bound argumentFor(TypeVariable<?> variable) {
    if (rawClass != null && variable.getGenericDeclaration() == rawClass) {
      TypeVariable<?>[] parameters = rawClass.getTypeParameters();
      for (int i = 0; i < parameters.length && i < arguments.length; i++) {
        if (parameters[i].equals(variable)) {
          return arguments[i];
        }
      }
      return null;
    }
    return enclosing == null ? null : enclosing.argumentFor(variable);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Bound)) {
      return false;
    }
    Bound other = (Bound) o;
    return Objects.equals(rawClass, other.rawClass) && Objects.equals(component, other.component)
        && Objects.equals(enclosing, other.enclosing) && Arrays.equals(arguments, other.arguments)
        && Arrays.equals(upperBounds, other.upperBounds) && Objects.equals(lowerBound, other.lowerBound);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rawClass, component, enclosing, lowerBound) * 31
        + Arrays.hashCode(arguments) * 17 + Arrays.hashCode(upperBounds);
  }

  @Override
  public String toString() {
    if (rawClass == null) {
      String text = "?";
      if (upperBounds != null) {
        text += Arrays.stream(upperBounds).map(Bound::toString)
            .collect(Collectors.joining(" & ", " extends ", ""));
      }
      return lowerBound == null ? text : text + " super " + lowerBound;
    }
    if (component != null) {
      return component + "[]";
    }
    String name = enclosing == null
        ? rawClass.getTypeName()
        : enclosing + "." + rawClass.getSimpleName();
    if (arguments.length == 0) {
      return name;
    }
    return name + Arrays.stream(arguments).map(Bound::toString)
        .collect(Collectors.joining(", ", "<", ">"));
  }
}
