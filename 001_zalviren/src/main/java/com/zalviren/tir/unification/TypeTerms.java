package com.zalviren.tir.unification;

import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The questions the unifier asks of type terms and constraints.
 */
public final class TypeTerms {

  private TypeTerms() {}

  /**
   * A step up the supertype hierarchy of a class term: the supertype reached, and the constraints
   * gathered on the path to it.
   */
  public static final class Frame2 {
    public TypeDescriptor2 term;
    public final List<Constraint> constraints = new ArrayList<>();
  }

  /** The variables that occur on either side of the constraint; they link it to others. */
  public static Set<TypeVariable<?>> boundingVariables(Constraint constraint) {
    Set<TypeVariable<?>> variables = new LinkedHashSet<>(constraint.left.getVariables());
    variables.addAll(constraint.right.getVariables());
    return variables;
  }

  /** Both sides of the constraint. */
  public static Stream<TypeDescriptor2> terms(Constraint constraint) {
    return Stream.of(constraint.left, constraint.right);
  }

  public static boolean containsVariable(TypeDescriptor2 term, TypeVariable<?> variable) {
    return term.getVariables().contains(variable);
  }

  /** Whether the term holds no variable. */
  public static boolean isGround(TypeDescriptor2 term) {
    return term.getVariables().isEmpty();
  }

  /**
   * Whether the declared bounds of the variable rule the term out: the term's class is not a
   * subclass of the class of each bound, so a subclass that meets them must be looked for.
   */
  public static boolean isConstrainedBy(TypeVariable<?> variable, TypeDescriptor2 term) {
    Optional<Class<?>> termClass = term.getOptionalRawClass();
    if (!termClass.isPresent()) {
      return false;
    }
    for (Type bound : variable.getBounds()) {
      Optional<Class<?>> boundClass = TypeDescriptor2.ofType(bound).getOptionalRawClass();
      if (boundClass.isPresent()
          && !boundClass.get().isAssignableFrom(ReflectionUtils2.toWrapperClass(termClass.get()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Of the terms that a variable equals or lies above, the one above all others; the first term
   * when none is.
   */
  public static TypeDescriptor2 fixedPoint(List<TypeDescriptor2> terms) {
    for (TypeDescriptor2 candidate : terms) {
      if (terms.stream().allMatch(
          other -> com.zalviren.tir.types.TypeTerms.isAssignable(other, candidate))) {
        return candidate;
      }
    }
    return terms.get(0);
  }

  /**
   * Of the upper bounds of a variable, the one below all others, if there is one.
   */
  public static Optional<TypeDescriptor2> leastUpperBound(List<TypeDescriptor2> terms) {
    for (TypeDescriptor2 candidate : terms) {
      if (terms.stream().allMatch(
          other -> com.zalviren.tir.types.TypeTerms.isAssignable(candidate, other))) {
        return Optional.of(candidate);
      }
    }
    return Optional.empty();
  }

  /**
   * The direct supertypes of a class term (superclass, then interfaces; Object for an interface
   * that extends none), with the term's arguments put in.
   *
   * @throws TypeException if a supertype can't be made a term
   */
  public static List<Frame2> supertypeFrames(ClassTypeTerm term) throws TypeException {
    Class<?> rawClass = term.getRawClass();
    List<Type> supertypes = new ArrayList<>();
    if (rawClass.getGenericSuperclass() != null) {
      supertypes.add(rawClass.getGenericSuperclass());
    }
    supertypes.addAll(List.of(rawClass.getGenericInterfaces()));
    if (rawClass.isInterface() && supertypes.isEmpty()) {
      supertypes.add(Object.class);
    }
    List<Frame2> frames = new ArrayList<>();
    for (Type supertype : supertypes) {
      Frame2 frame = new Frame2();
      frame.term = term.getSubstitution().apply(TypeDescriptor2.fromType(supertype));
      frames.add(frame);
    }
    return frames;
  }
}
