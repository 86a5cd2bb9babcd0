package com.zalviren.tir.types.unification.terms;

import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A type term of the test model: a type that values in a test have, whose raw class may not be
 * known (a type variable, for instance).
 */
public abstract class TypeDescriptor2 {

  /**
   * A visitor over the kinds of term.
   *
   * @param <T> what the visit gives
   */
  public interface TypeVisitor<T> {
    T visitClassTypeTerm(ClassTypeTerm classType);

    T visitArrayTypeTerm(ArrayTypeTerm array);

    T visitRawTypeTerm(RawTypeTerm raw);

    T visitVariableTypeTerm(VariableTypeTerm variable);

    T visitWildcardTypeTerm(WildcardTypeTerm wildcard);
  }

  /**
   * The generic form of a class: a class term whose arguments are the class's own type variables
   * (an array term for an array class).
   */
  public static TypeDescriptor of(Class<?> cls) {
    return of(cls, false);
  }

  /**
   * The term of a class: its generic form, or with raw true the raw type (every argument the raw
   * term).
   */
  public static TypeDescriptor of(Class<?> cls, boolean raw) {
    if (cls.isArray()) {
      return new ArrayTypeTerm(of(cls.getComponentType(), raw));
    }
    TypeDescriptor2[] arguments = Arrays.stream(cls.getTypeParameters())
        .map(variable -> raw ? RawTypeTerm.INSTANCE : new VariableTypeTerm(variable))
        .toArray(TypeDescriptor2[]::new);
    return new ClassTypeTerm(cls, arguments);
  }

  /**
   * The term of a reflected type; a generic class named without arguments is a raw type.
   *
   * @throws TypeException if the type is of no kind a term stands for
   */
  public static TypeDescriptor2 fromType(Type type) throws TypeException {
    if (type instanceof Class<?>) {
      return of((Class<?>) type, true);
    } else if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      Type owner = parameterized.getOwnerType();
      TypeDescriptor2 enclosing = owner instanceof ParameterizedType ? fromType(owner) : null;
      return ClassTypeTerm.create((Class<?>) parameterized.getRawType(), (ClassTypeTerm) enclosing,
          fromTypes(Arrays.asList(parameterized.getActualTypeArguments()))
              .toArray(new TypeDescriptor2[0]));
    } else if (type instanceof GenericArrayType) {
      return new ArrayTypeTerm(fromType(((GenericArrayType) type).getGenericComponentType()));
    } else if (type instanceof TypeVariable<?>) {
      return new VariableTypeTerm((TypeVariable<?>) type);
    } else if (type instanceof WildcardType) {
      WildcardType wildcard = (WildcardType) type;
      Type[] upper = wildcard.getUpperBounds();
      TypeDescriptor2 upperBound =
          upper.length == 0 || Object.class.equals(upper[0]) ? null : fromType(upper[0]);
      return new WildcardTypeTerm(upperBound, fromTypes(Arrays.asList(wildcard.getLowerBounds())));
    }
    throw new TypeException("Can't make a type term of " + type);
  }

  private static List<TypeDescriptor2> fromTypes(List<Type> types) throws TypeException {
    List<TypeDescriptor2> terms = new ArrayList<>();
    for (Type type : types) {
      terms.add(fromType(type));
    }
    return terms;
  }

  /**
   * The term of a reflected type that the JVM gave (always of a kind a term stands for).
   */
  public static TypeDescriptor2 ofType(Type type) {
    try {
      return fromType(type);
    } catch (TypeException exception) {
      throw new IllegalArgumentException(exception.getMessage(), exception);
    }
  }

  public static List<TypeDescriptor2> ofTypes(List<Type> types) {
    List<TypeDescriptor2> terms = new ArrayList<>();
    types.forEach(type -> terms.add(ofType(type)));
    return terms;
  }

  /**
   * The terms of the types, failing on the first that no term stands for.
   */
  public static List<TypeDescriptor2> ofAll(List<Type> types) throws TypeException {
    return fromTypes(types);
  }

  public abstract <T> T accept(TypeVisitor<T> visitor);

  /**
   * The raw class of this type, when it is known.
   */
  public Optional<Class<?>> getOptionalRawClass() {
    return Optional.empty();
  }

  public abstract TypeDescriptor2[] getTypeArguments();

  public abstract boolean isParameterized();

  /**
   * The runtime bound that this term stands for.
   */
  public abstract Bound toRuntimeType();

  /**
   * A copy of this term with sub applied to its direct parts.
   */
  public abstract TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub);

  /**
   * The wrapper term of a primitive term; other terms are returned as they are.
   */
  public TypeDescriptor2 getBoxedTerm() {
    return this;
  }

  /**
   * The primitive term of a wrapper term; other terms are returned as they are.
   */
  public TypeDescriptor2 getUnboxedTerm() {
    return this;
  }

  /**
   * Marks the end of building this term and returns it; a term keeps no state for it.
   */
  public TypeDescriptor2 sealTerm() {
    return this;
  }

  /**
   * The type variables that occur in this term, in the order they are met.
   */
  public Set<TypeVariable<?>> getVariables() {
    Set<TypeVariable<?>> variables = new LinkedHashSet<>();
    for (TypeDescriptor2 argument : getTypeArguments()) {
      variables.addAll(argument.getVariables());
    }
    return variables;
  }

  /**
   * The variable of a variable term, else empty.
   */
  public Optional<TypeVariable<?>> asTypeVariable() {
    return Optional.empty();
  }

  /**
   * Checks that this term is closed (holds no type variable).
   *
   * @throws IllegalStateException if a variable occurs in it
   */
  public void verify() {
    if (!getVariables().isEmpty()) {
      throw new IllegalStateException("Type term " + this + " is not closed: it holds " + getVariables());
    }
  }

  /**
   * Whether the raw class of this type is known and matches.
   */
  public boolean matchesClass(Predicate<Class<?>> predicate) {
    return getOptionalRawClass().map(predicate::test).orElse(false);
  }

  /**
   * Whether the raw class of this type or of any of its type arguments, at any depth, matches.
   */
  public boolean anyClassMatches(Predicate<Class<?>> predicate) {
    if (matchesClass(predicate)) {
      return true;
    }
    for (TypeDescriptor2 argument : getTypeArguments()) {
      if (argument.anyClassMatches(predicate)) {
        return true;
      }
    }
    return false;
  }
}
