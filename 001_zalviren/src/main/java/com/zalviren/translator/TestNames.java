/*
 * Derives the class, method and package names of a generated test from the type that defines the
 * method under test. It walks outward through enclosing classes to the top-level class. The
 * class-name template gets that top-level simple name, and the method-name template gets the
 * method name and the inner class names joined by underscores.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class, method and package names for a generated test.
 */
public final class TestNames {
  public final String className;
  public final String methodName;
  public final String packageName;

  private TestNames(String className, String methodName, String packageName, String qualifiedName) {
    this.className = className;
    this.methodName = methodName;
    this.packageName = packageName;
  }

  public static TestNames create(
          TestCase testCase,
          NameTemplate classNamePattern,
          NameTemplate methodNamePattern) {
    final Environment environment = testCase.tir.getLegacyType();
    final Bound bound = environment.getDefiningType();
    final String pkg = ClassNames.getPackageName(bound.getRawClass());
    String qualifiedName = bound.simpleName();
    Class<?> outerClass = bound.getRawClass();
    List<String> innerClasses = new ArrayList<>();
    // For a nested type A.B.C, the loop adds C then B and leaves outerClass at A.
    while (ReflectionUtils.getEnclosingClassOrDiagnose(outerClass) != null) {
      innerClasses.add(outerClass.getSimpleName());
      outerClass = ReflectionUtils.getEnclosingClassOrDiagnose(outerClass);
      qualifiedName = String.join(".", outerClass.getSimpleName(), qualifiedName);
    }
    // Reversing puts inner names outermost first, so A.B.C yields INNER_CLASS_NAME "B_C".
    Collections.reverse(innerClasses);

    Map<String, String> renameValues = new LinkedHashMap<>();
    // Every nested type of one top-level class gives the same class name for a given template.
    renameValues.put("CLASS_NAME", outerClass.getSimpleName());
    final String className = classNamePattern.instantiate(renameValues);

    Map<String, String> methodRenameValues = new LinkedHashMap<>();
    final String methodNameToRewrite =
        environment.isConstructor()
            ? "constructor"
            : environment.getMethodName();
    methodRenameValues.put("METHOD_NAME", methodNameToRewrite);
    // A top-level type leaves the list empty, so this value is the empty string.
    methodRenameValues.put("INNER_CLASS_NAME", String.join("_", innerClasses));
    final String methodName = methodNamePattern.instantiate(methodRenameValues);

    return new TestNames(className, methodName, pkg, qualifiedName);
  }
}
