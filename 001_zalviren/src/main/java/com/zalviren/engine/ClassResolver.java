package com.zalviren.engine;

import com.zalviren.analysis.constraints.reflect.ArgumentConstraints;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Budget;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Each query is keyed by a class name string. Callers of locateClassFile must handle null for
 * classes that exist only outside the file system.
 */
public interface ClassResolver {
  /**
   * Resolves information about the given class.
   *
   * @param classname class to resolve
   * @return class information
   */
  ClassInfoValue resolveClass(String classname);

  /**
   * Counts the dependencies of a class.
   *
   * @param className the class to count dependencies for
   * @return count of dependencies
   */
  int countDependencies(String className);

  /**
   * Finds the dependencies of the given class name.
   *
   * @param className class to find dependencies for
   * @return collection of class names
   */
  Collection<String> getDependencies(String className);

  /**
   * Finds the constraints on the arguments of a method.
   *
   * @param signature pointing to a method
   * @param timeoutBudget budget describing how long can be spent calculating
   * @param existsInClassPath function mapping a method signature to an
   *     optional field reference
   * @return optional set of constraints on the arguments
   */
  Optional<ArgumentConstraints> findMethod(
    MethodSignature signature,
    Budget timeoutBudget,
    Function<MethodSignature, Optional<FieldReference>> existsInClassPath);

  /** Locates the source of the class in the file system.
   *
   * @param className binary name of class to find
   * @return location on file system of the class, or {@code null} for
   *     binaries not available as files.
   */
  @Nullable Path locateClassFile(String className);
}
