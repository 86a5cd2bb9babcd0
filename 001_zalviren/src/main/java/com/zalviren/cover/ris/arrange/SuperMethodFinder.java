package com.zalviren.cover.ris.arrange;

import static com.zalviren.cover.logging.LogSupport.getLogger;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;

import java.lang.reflect.Executable;

import org.slf4j.Logger;

/**
 * Search utility for locating the Class in the heirarchy for which a method
 * is declared.
 */
public final class SuperMethodFinder {
  static private final Logger log =
      getLogger(SuperMethodFinder.class);

  private SuperMethodFinder() {
  }
  /**
   * Finds the actual declaration of the method we can refer to in our
   * generated code.
   *
   * @param step The method called
   * @param env The environment of the call
   * @return The environment referring to the declaring class and method
   * @throws AssertionError if the target type of the step is not concrete
   */
  public static Environment findDeclaringMethod(Step step, Environment env) {
    // First check to see if the link in TIR is correct.
    Bound bound = env.getDefiningType();
    // When the bound already covers the target type's key, env is returned unchanged.
    if (step.getType().toRuntimeType().isSubtypeOf(bound)) {
      return env;
    }

    // The concrete class of the target.
    Class<?> targetClass = step.getType().getOptionalRawClass()
        .orElseThrow(
            () -> new AssertionError("called find with non-concrete type"));
    Executable method = env.getExecutable();
    String mName = method.getName();
    Class<?>[] mParams = method.getParameterTypes();

    // Walk the heirarchy. We need to find the highest class that declares the
    // method with the correct signature but does not yet match the target.
    // This will be the type named by the method of the invocation in the
    // generated code.
    Class<?> best = bound.getRawClass();
    // Walks up from the bound class while the best class so far is not a supertype of the target.
    // getDeclaredMethod sees only methods declared directly on sup, so each superclass that
    // redeclares the same name and parameter types becomes the new best.
    for(Class<?> sup = best.getSuperclass();
        sup != null && !best.isAssignableFrom(targetClass);
        sup = sup.getSuperclass()) {
      try {
        // If we found the method its the current best.
        method = sup.getDeclaredMethod(mName,mParams);
        best = sup;
      } catch (NoSuchMethodException e) {
        // Not declared on this class; retain existing best.
      }
    }

    // The arguments are copied into a new array.
    return Environment.create(Bound.of(best), method, env.getBounds().toArray(new Bound[0]));
  }
}
