/*
 * Static helpers for assertion generation, with no state of their own. They cover: checking
 * whether a step is constant; reading array elements and fields by reflection, with failures
 * wrapped in AssertionGenerationException; finding no-argument observer methods that code in a
 * given package may call; comparing two step chains; and comparing classes by package or by
 * normalised name. Observer discovery reads method lists from a ClassInfoIndex, resolves them
 * through reflection, and keeps only those that pass the shared accessibility check.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/** Helper functions for assertion generation. */
public class AssertionUtils {

  private static final Logger logger = LogSupport.getLogger(AssertionUtils.class);

  /**
   * Throws even when invoked through reflection, so no instance can exist.
   */
  private AssertionUtils() {
    throw new AssertionError("Helper class, should not be instantiated");
  }

  /** Check whether a step reduces to a constant. */
  public static boolean isConstant(Step step) {
    // Immediate expressions are constant. So is a static ActStep whose receiver is immediate; any
    // other step is not.
    if (step instanceof ImmediateExpression) {
      return true;
    }
    if (!(step instanceof ActStep)) {
      return false;
    }
    ActStep c;
    if ((c = (ActStep) step).getMethod().isStatic() && c.getReceiver() instanceof ImmediateExpression) {
      return true;
    }
    return false;
  }

  /** Get an element from an array for a given index. */
  @SneakyThrows
  public static Object getArrayElement(Object obj, int index)
      throws AssertionGenerationException {
    // Array.get throws IllegalArgumentException for a non-array and ArrayIndexOutOfBoundsException
    // for a bad index, and both are wrapped. A null obj is not caught.
    try {
      return Array.get(obj, index);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      logger.debug(
          "getArrayElement: Failed to read element at index '{}' of the array type '{}'. "
              + "Dependent assertion will NOT be generated.",
          index,
          obj.getClass().toString());
      throw new AssertionGenerationException(e);
    }
  }

  /**
   * Rejects synthetic methods and methods whose modifiers or declaring class are not accessible
   * from packageName. It then accepts public or protected methods, or any remaining method when
   * cls itself is in packageName. For example, a package-private method passes only when cls lies
   * in packageName.
   */
  private static boolean isCandidateObserver(Method m, Class cls, String packageName) {
    int modifiers = m.getModifiers();
    if (m.isSynthetic()
        // Ignore methods from inaccessible packages.
        || !ReflectionUtils.isAccessibleModifier(
            modifiers, ClassNames.getPackageName(m.getDeclaringClass()), packageName)
        || !ReflectionUtils.isAccessibleClass(m.getDeclaringClass(), packageName)) {
      // Ignore non-accessible methods.
      return false;
    }
    if (Modifier.isPublic(modifiers)
        || Modifier.isProtected(modifiers)
        // If the observer is from the same package as the class, then it's ok to call it.
        || Objects.equals(ClassNames.getPackageName(cls), packageName)) {
      return true;
    }
    return false;
  }

  /** Decrement an integer by dividing it by two, never going below one. */
  public static int halve(int n) {
    // Integer division, clamped: 7 gives 3, 1 gives 1 instead of 0, and 0 or any negative gives 1.
    return Math.max(1, n / 2);
  }

  /**
   * Given a class bound ({@code Optional<String>}), a simple method name ({@code "isPresent"}), and
   * parameter types ({@code []}), generate a fully qualified resolved bound method, such as {@code
   * boolean java.util.Optional.isPresent()}. Returns {@code null} if the method cannot be resolved.
   */
  public static Bound resolveMethod(Bound base, String methodName, Class<?>... params) {
    // Finds the method by name and exact parameter types, then resolves its generic return type
    // against base. Any exception during lookup or resolution gives null.
    try {
      Class<?> cls = base.getRawClass();
      Method m = ReflectionUtils2.findMethodOrThrow(cls, methodName, params);
      return base.resolveType(m.getGenericReturnType());
    } catch (Exception e) {
      return null;
    }
  }

  /** Wrapper to access a non-static field, hiding exceptions step to the caller. */
  @SneakyThrows
  public static Object getField(Field f, Object obj) throws AssertionGenerationException {
    try {
      // Access is forced before the read. Only IllegalAccessException is wrapped; runtime
      // exceptions from setAccessible or get propagate.
      f.setAccessible(true);
      return f.get(obj);
    } catch (IllegalAccessException e) {
      logger.debug(
          "getField: Failed to read field '{}{}'. Dependent assertion will NOT be generated.",
          f.getName(),
          obj != null ? ("' inside an type '" + obj.getClass().toString()) : "");
      throw new AssertionGenerationException(e);
    }
  }

  /** Whether the accesses of the given steps refer to the same chain of fields and references. */
  public static boolean isSameChain(Step left, Step right) {
    // Walks both chains one receiver at a time until the two references are the same object, which
    // means a match. Casts are stripped, left side first, one per turn. The kinds must match.
    // Field reads must have equal names; method calls must have equal method names, and a matching
    // static call ends the walk with true because it has no receiver. Any other kind means no
    // match.
    while (left != right) {
      if (left instanceof CastExpression2) {
        left = ((CastExpression2) left).getOperand();
      } else if (right instanceof CastExpression2) {
        right = ((CastExpression2) right).getOperand();
      } else {
        if (!left.getKind().equals(right.getKind())) {
          return false;
        }

        switch (left.getKind()) {
          case fieldGet:
            {
              FieldAccessStep le = (FieldAccessStep) left;
              FieldAccessStep re = (FieldAccessStep) right;
              if (!le.getFieldName().equals(re.getFieldName())) {
                return false;
              }
              break;
            }
          case staticMethod:
          case instanceMethod:
            {
              final ActStep l = (ActStep) left;
              final ActStep r = (ActStep) right;
              if (!l.getMethod().getName().equals(r.getMethod().getName())) {
                return false;
              }
              if (left.getKind() == StepKind.staticMethod) {
                return true;
              }
              // consume.
              break;
            }
          default:
            return false;
        }

        // Field reads and instance calls must be FieldSteps so that the walk can move on to their
        // receivers.
        assert left instanceof FieldStep
            : String.format("Expected left instanceof AbstractHasThis but got %s", left.getClass());
        assert right instanceof FieldStep
            : String.format(
                "Expected right instanceof AbstractHasThis but got %s", right.getClass());
        left = ((FieldStep) left).getReceiver();
        right = ((FieldStep) right).getReceiver();
      }
    }
    return true;
  }

  public static SortedSet<Field> getFields(Class<?> cls, String packageName) {
    return ReflectionUtils.getAccessibleFields(cls, packageName, false);
  }

  /**
   * Collects getter signatures of the type's class from the index, each expected to take no
   * arguments. Each one is looked up by name. A lookup failure, including a LinkageError, is
   * logged and skipped. A method is kept when any class of the type passes the candidate check.
   * The TreeMap keeps the result sorted by signature.
   */
  public static SortedMap<NameAndDescriptor, Method> collectObservers(
      TypeDescriptor2 type, ClassInfoIndex source, String packageName) {
    SortedMap<NameAndDescriptor, Method> observers = new TreeMap<>();
    for (NameAndDescriptor signature : source.gettersOf(TypeTerms.getClassName(type)).keySet()) {
      // Observers are expected to take no arguments.
      assert signature.descriptor.startsWith("()")
          : String.format("Expected %s starts with ()", signature.descriptor);
      Method method;
      try {
        method = ReflectionUtils2.findMethodOrThrow(TypeTerms.findClass(type), signature.name);
      } catch (Exception | LinkageError e) {
        logger.debug(
            "collectObservers: Failed to collect observer '{}'. "
                + "Dependent assertion will NOT be generated.",
            signature);
        continue;
      }
      if (type.anyClassMatches(cls -> isCandidateObserver(method, cls, packageName))) {
        observers.put(signature, method);
      }
    }
    return observers;
  }

  public static SortedMap<NameAndDescriptor, Method> collectObserversOf(
      Bound bound, ClassInfoIndex source, String packageName) {
    SortedMap<NameAndDescriptor, Method> observers = new TreeMap<>();
    // Unlike collectObservers, this scans every listed method of the bound and resolves each by
    // exact name and descriptor through the class's own loader.
    for (NameAndDescriptor signature : source.methodsOf(bound.getFullName())) {
      try {
        var cls = bound.getRawClass();
        var method = (Method) MethodSignature.forNameAndDescriptor(cls.getName(), signature).resolve(cls.getClassLoader());
        if (isCandidateObserver(method, cls, packageName)) {
          observers.put(signature, method);
        }
      } catch (ReflectionException | ClassCastException e) {
        // Skip members that cannot be loaded as methods.
      }
    }
    return observers;
  }

  /** Check whether the class belongs to the security policy. */
  public static boolean isInPolicyPackage(Class<?> cls) {
    // Compares Package objects, so a class outside the policy exception's package gives false. A
    // null package is handled by Objects.equals.
    return Objects.equals(cls.getPackage(), ForbiddenByPolicyException.class.getPackage());
  }

  /** Check whether the two classes have matching normalised names. */
  public static boolean hasSameName(Class<?> cls1, Class<?> cls2) {
    // Both names go through toPrimitiveName before the comparison, so classes whose normalised
    // names match count as the same even if the classes differ.
    return ReflectionUtils2.toPrimitiveName(cls1.getName())
        .equals(ReflectionUtils2.toPrimitiveName(cls2.getName()));
  }
}
