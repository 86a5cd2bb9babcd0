package com.zalviren.util;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Static helpers for boxing, public method lookup and ancestor checks over Bound and
 * TypeDescriptor2; the private constructor keeps it from being instantiated.
 */
public class TypeHelper extends Object
{
  private TypeHelper()
  {
  }

  /**
   * Returns a public method, inherited ones included, matched by exact parameter types. Every
   * failure becomes an unchecked RuntimeException, so callers get either a method or an exception,
   * never null.
   */
  private static Method findMethodOrThrow(Class<?> clazz, String name, Class<?>[] argTypes, @Nullable Bound[] argBounds)
  {
    try
    {
      Method method = clazz.getMethod(name, argTypes);
      // A bridge method's real target can't be chosen from erased parameter types alone, so it is
      // rejected rather than returned.
      if(method.isBridge())
      {
        throw new RuntimeException("Resolving method " + name + " of class " + clazz + " yielded a bridge method. Without actual arg types we can't determine its target.");
      }
      return method;
    }
    catch(NoSuchMethodException e)
    {
      String message = String.format("Unable to find public method: class '%s', name '%s', args %s",
          clazz.getName(), name, Arrays.asList(argTypes));
      throw new RuntimeException(message);
    }
  }

  public static Method findMethod(Class<?> cls, String name, Class<?>... args)
  {
    return findMethodOrThrow(cls, name, args, null);
  }

  /**
   * Collects every upper bound transitively, plus the ancestors of the lower bound but not the
   * lower bound itself. Insertion order is kept and duplicates collapse. The bound passed in is
   * not added.
   */
  private static Set<Bound> collectAncestors(Bound bound)
  {
    Bound[] upperBounds = bound.getUpperBounds();

    Set<Bound> types = new LinkedHashSet<>();
    if(upperBounds != null)
    {
      for(Bound upperBound : upperBounds)
      {
        types.add(upperBound);
        types.addAll(collectAncestors(upperBound));
      }
    }
    if(bound.getLowerBound() != null)
    {
      types.addAll(collectAncestors(bound.getLowerBound()));
    }
    return types;
  }

  /**
   * boxType returns the associated wrapper class for boxing primitive types,
   * e.g. 'int' is boxed as 'Integer'.
   * If boxType is applied to an already boxed type, the input is returned unchanged.
   *
   * @param bound the type to be boxed.
   * @return the boxed type.
   */
  public static Bound boxType(Bound bound)
  {
    // Array bounds are never boxed; for example, int[] is returned unchanged.
    if(!bound.isArray() && bound.isPrimitive())
    {
      Class<?> wrapperClass = ReflectionUtils2.toWrapperClass(bound.getRawClass());
      return Bound.of(wrapperClass);
    }
    return bound;
  }

  /**
   * unboxType returns the associated primitive class for unboxing wrapper types.
   * Otherwise the input is returned unchanged.
   *
   * @param bound the type to be unboxed.
   * @return the unboxed type.
   */
  public static Bound unboxType(Bound bound)
  {
    if(bound.isArray())
    {
      return bound;
    }
    Class<?> primitiveClass = ReflectionUtils2.toPrimitiveClass(bound.getRawClass());
    return Bound.of(primitiveClass);
  }

  public static TypeDescriptor2 boxType(TypeDescriptor2 type)
  {
    if(!TypeTerms.isPrimitive(type))
    {
      return type;
    }
    // Relies on TypeTerms.isPrimitive holding only for ClassTypeTerm. With assertions off, any
    // other term type fails at the cast instead.
    assert type instanceof ClassTypeTerm :
        "Primitive types must have an underlying class, got " + type;
    Class<?> cls = ((ClassTypeTerm) type).getRawClass();
    Class<?> wrapperClass = ReflectionUtils2.toWrapperClass(cls);
    return new ClassTypeTerm(wrapperClass);
  }

  public static TypeDescriptor2 unboxType(TypeDescriptor2 type)
  {
    if(!TypeTerms.isBoxed(type))
    {
      return type;
    }
    assert type instanceof ClassTypeTerm :
        "Primitive types must have an underlying class, got " + type;
    Class<?> cls = ((ClassTypeTerm) type).getRawClass();
    Class<?> primitiveClass = ReflectionUtils2.toPrimitiveClass(cls);
    return new ClassTypeTerm(primitiveClass);
  }

  /**
   * Computes the "common" supertype shared among a list of classes from possibly
   * different class hierarchies.<br/>
   * The algorithm is:
   * <ul>
   * <li>take the first type as current answer;
   * <li>loop through the subsequent types in the list comparing each element type
   * to the current answer:
   * <ul>
   *   <li>if the candidate is a subtype of the existing answer, keep the answer
   *   <li>else if the existing answer is a subtype of the candidate, the candidate
   *   becomes the answer
   *   <li>otherwise the answer becomes {@code Object}.
   * </ul>
   * </ul>
   */
  @Nullable
  public static Bound commonSuperType(List<Bound> boundList)
  {
    // An empty list gives null, and a single element is returned as is.
    if(boundList.isEmpty())
    {
      return null;
    }
    Bound answer = boundList.get(0);
    for(int i = 1; i < boundList.size(); i++)
    {
      Bound candidate = boundList.get(i);
      // The result depends on list order. For [Integer, String], neither is a subtype of the
      // other, so the answer becomes Object.
      if(candidate.isSubtypeOf(answer))
      {
        continue;
      }
      if(answer.isSubtypeOf(candidate))
      {
        answer = candidate;
        continue;
      }
      answer = Bound.OBJECT;
    }
    return answer;
  }

  /**
   * Given a type (in form of a Bound) this method checks if the type
   * is any of a set of target classes in the excluded list,
   * at any level up in its hierarchy.
   *
   * @param bound         check type
   * @param excludedTypes the list of target classes that should be excluded in the check.
   *                      The target classes are expected as ClassName instances
   * @return true if the type is in the excluded list, false otherwise
   */
  public static boolean containsAnyOf(Bound bound, List<ClassName> excludedTypes)
  {
    Set<String> excludedClassNames = ReflectionUtils2.getQualifiedClassNames(excludedTypes);

    // The bound itself is tested first, because collectAncestors does not include it.
    return excludedClassNames.contains(bound.getClassName()) || collectAncestors(bound)
        .stream()
        .map(Bound::getClassName)
        .anyMatch(excludedClassNames::contains);
  }
}
