package com.zalviren.typeutil;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.types.ResolvedValue;
import com.zalviren.tir.types.TypeInfoFactory;
import com.zalviren.tir.types.jvm.model.ClassInfoReader;
import com.zalviren.tir.types.jvm.model.ClassType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Collection of bits and pieces required for the type/AST model.
 */
public class TypeUtils {
  /**
   * Holds only static helpers; the private constructor prevents instances.
   */
  private TypeUtils() {}

  /**
   * Resolves a public method. If the method found is a bridge method, a public, non-bridge,
   * non-synthetic method of the same name in the declaring class whose parameters accept the
   * given argument types is returned instead.
   *
   * @param clazz The clazz to resolve the method on.
   * @param methodName The name of the method.
   * @param paramTypes The parameter types of the method.
   * @param argTypeRefs The precise types of the arguments passed to this method, or null if unknown.
   */
  private static Method resolveBridgeMethod(
      Class<?> clazz,
      String methodName,
      Class<?>[] paramTypes,
      @Nullable ResolvedValue[] argTypeRefs) {
    try {
      // getMethod sees only public methods, including inherited ones. A missing method raises
      // NoSuchMethodException, which is reported below with the requested parameter types.
      Method method = clazz.getMethod(methodName, paramTypes);

      // If this *isn't* a bridge method, we simply return it.
      if(!method.isBridge()) {
        return method;
      }
  
      // Now, with a bridge method, we have to find a better one to use.
      if(argTypeRefs == null) {
        // Without call-site argument types there is no way to choose among overloads of the same
        // name, so the bridge is rejected rather than guessed.
        throw new RuntimeException(
            "Resolving method "
                + methodName
                + " of class "
                + clazz
                + " yielded a bridge method. Without actual arg types we can't determine its target.");
      }

      // Candidates come from the class that declares the bridge, not from clazz.
      Iterable<Method> members = ReflectionUtils.getMethodsSorted(method.getDeclaringClass());
  
      for(Method candidate : members) {
        // Skip other names, bridges, synthetic and non-public methods.
        if(!candidate.getName().equals(methodName)
            || candidate.isBridge()
            || candidate.isSynthetic()
            || ((candidate.getModifiers() & Modifier.PUBLIC) == 0)) 
        {
          continue;
        }

        // The first candidate whose declared parameters accept every argument wins, so the order
        // of methodsOf decides between overloads that both fit.
        if (!argsAssignable(candidate.getParameterTypes(), argTypeRefs)) continue;
  
        return candidate;
      }
    } catch (NoSuchMethodException ex) {
      String message =
          String.format(
              "Unable to find public method: class '%s', name '%s', args %s",
              clazz.getName(), methodName, Arrays.asList(paramTypes));
      throw new RuntimeException(message);
    }

    // Reached only for a bridge method when no candidate passed the filters.
    throw new RuntimeException("Couldn't find a compatible bridge method specialisation");
  }

  public static Method resolveMethod(Class<?> clazz, String methodName, Class<?>... types) {
    // Call-site types are passed as null, so a bridge result always throws here and only
    // non-bridge methods are returned.
    return resolveBridgeMethod(clazz, methodName, types, null);
  }

  private static boolean argsAssignable(Class<?>[] declaredArgTypes, ResolvedValue[] callsiteArgTypeRefs) {
    // Only the call-site arguments are walked. declaredArgTypes must be at least as long, or
    // indexing throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < callsiteArgTypeRefs.length; i += 1) {
      if (!declaredArgTypes[i].isAssignableFrom(callsiteArgTypeRefs[i].javaClass())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects all the argument types that arise anywhere in a type. This means whatever this type
   * is, what type parameters it holds, and any superclasses.
   *
   * @param typeRef The reference to collect from.
   * @return A set of all additional references found through the reference.
   */
  private static Set<ResolvedValue> collectTypes(ResolvedValue typeRef) {
    // Null type arguments are treated like an empty list.
    ResolvedValue[] typeArgs = typeRef.typeArguments();

    // Insertion order is kept and duplicates are dropped, e.g. Map<String, List<String>> yields
    // String, then List<String>, with String listed once. Neither typeRef nor its supertypes are
    // added themselves, only type arguments reached through them.
    Set<ResolvedValue> collected = new LinkedHashSet<>();

    if (typeArgs != null) {
      for (ResolvedValue type : typeArgs) {
        collected.add(type);
        // Depth-first: each argument is added before its own nested arguments.
        collected.addAll(collectTypes(type));
      }
    }

    if (typeRef.superType() != null) {
      collected.addAll(collectTypes(typeRef.superType()));
    }

    return collected;
  }

  /**
   * Returns the boxed form of a type. If it is a primitive that is not already boxed, return it in
   * boxed form. Otherwise, return the type unchanged.
   *
   * @param type The type to box.
   * @return The boxed type.
   */
  public static ResolvedValue boxType(ResolvedValue type) {
    if (type.isBoxedPrimitive()) return type;
    if (type.isPrimitive()) {
      // Any other primitive must be boxed.
      return ResolvedValue.of(ReflectionUtils2.toWrapperClass(type.javaClass()));
    }
    // Nothing to do; just a normal type.
    return type;
  }

  /**
   * Returns the unboxed form of a type. If the type is a boxed primitive, return the primitive.
   * Otherwise, return the type unchanged.
   *
   * @param type The type to unbox.
   * @return The unboxed type.
   */
  public static ResolvedValue unboxType(ResolvedValue type) {
    if (!type.isBoxedPrimitive()) return type;

    return ResolvedValue.of(ReflectionUtils2.toPrimitiveClass(type.javaClass()));
  }

  /**
   * Returns the boxed form of a type. If it is a primitive, return it in boxed form. Otherwise,
   * return the type unchanged.
   *
   * @param typeInfoReader The type you want as an object wrapper.
   * @return The boxed type.
   */
  public static ClassInfoReader boxType(final ClassInfoReader typeInfoReader) {
    if (!TypeInfoFactory.isPrimitive(typeInfoReader)) return typeInfoReader;

    // Only ClassType exposes typeClass, which the boxing lookup needs. With assertions disabled,
    // any other reader fails at the cast instead.
    assert typeInfoReader instanceof ClassType
        : "Primitive types must have an underlying class, got " + typeInfoReader;

    return new ClassType(ReflectionUtils2.toWrapperClass(((ClassType) typeInfoReader).typeClass()));
  }

  /**
   * Returns the unboxed form of a type. If the type is a boxed primitive, return the primitive.
   * Otherwise, return the type unchanged.
   *
   * @param typeInfoReader The type to unbox.
   * @return The unboxed type.
   */
  public static  ClassInfoReader unboxType(final  ClassInfoReader typeInfoReader) {
    if (!TypeInfoFactory.isBoxedPrimitive(typeInfoReader)) return typeInfoReader;

    assert typeInfoReader instanceof ClassType
        : "Primitive types must have an underlying class, got " + typeInfoReader;

    return new ClassType(ReflectionUtils2.toPrimitiveClass(((ClassType) typeInfoReader).typeClass()));
  }

  /**
   * Gets a common supertype for a group of resolvedValue. Each value is compared with the result
   * so far, keeping whichever of the two is a supertype of the other. If neither is, the result
   * becomes ResolvedValue.ANY.
   *
   * @param resolvedValue The zero or many references passed to us for arg calculation.
   * @return The common supertype across all the resolvedValue. Null for trivial empty case.
   */
  @Nullable
  public static ResolvedValue commonSupertype(List<ResolvedValue> resolvedValue) {
    // Empty input gives null rather than ANY, so callers must handle the no-values case.
    if (resolvedValue.isEmpty()) return null;
    ResolvedValue result = resolvedValue.get(0);
    for (int i = 1; i < resolvedValue.size(); i += 1) {
      ResolvedValue arg = resolvedValue.get(i);
      // Assignability is checked both ways, e.g. [Integer, Number] gives Number and [Integer,
      // String] gives ANY. Each value is compared only with the running result, not with earlier
      // values.
      if (result.isAssignableFrom(arg)) {
        // result is a supertype, or equal, so leave it unchanged
        continue;
      }
      if (arg.isAssignableFrom(result)) {
        // arg is a supertype of the result so far, so it becomes the result
        result = arg;
        continue;
      }
      // Nothing is common aside from the top type.
      result = ResolvedValue.ANY;
    }
    return result;
  }

  /**
   * Tests whether any type referenced by a type reference is in a list of types. This scans the
   * whole type reference tree.
   *
   * @param typeRef The reference to check.
   * @param types The types to check if we have.
   * @return true if at least one of the types is found in the typeRef.
   */
  public static boolean anyTypeIn(ResolvedValue typeRef, List<ClassName> types) {
    // Only types gathered by collectTypes are compared, which leaves out typeRef itself. Matching
    // is by class name.
    Set<?> typeClassNames = ReflectionUtils2.getQualifiedClassNames(types);

    // Collect all the types.
    return collectTypes(typeRef)
        // Grab the class name where applicable.
        .stream()
        .map(ResolvedValue::className)
        // Test for a type being there.
        .anyMatch(typeClassNames::contains);
  }
}
