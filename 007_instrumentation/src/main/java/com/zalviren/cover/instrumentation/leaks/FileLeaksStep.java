/*
 * Plugs the file-leak instrumentation into the agent's step interface. It accepts only classes
 * that own a registered target, supplies FileLeaksClassVisitor as the transformer, and lists the
 * target classes for retransformation.
 */
package com.zalviren.cover.instrumentation.leaks;

import com.zalviren.cover.instrumentation.InstrumentationStep;

import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassVisitor;

public class FileLeaksStep implements InstrumentationStep {

  public static final InstrumentationStep INSTANCE = new FileLeaksStep();

  /**
   * Distinct Class values from all three tables; FileInputStream, for example, appears in both the
   * close and open tables but is listed once.
   */
  private static final List<Class<?>> targetClasses = Arrays.asList(CloseMethodVisitor.transformTargets,
      ConstructorMethodVisitor.transformTargets, FactoryMethodVisitor.transformTargets).stream()
      .map(Map::values).flatMap(Collection::stream).distinct().collect(Collectors.toList());

  /**
   * Internal owner names such as java/io/FileInputStream; they are compared exactly, so a subclass
   * of a target is not selected.
   */
  private static final Set<String> targetClassNames = Arrays.asList(CloseMethodVisitor.transformTargets,
      ConstructorMethodVisitor.transformTargets, FactoryMethodVisitor.transformTargets).stream()
      .map(Map::keySet).flatMap(Collection::stream)
      .map(m -> m.className).collect(Collectors.toSet());

  @Override
  public boolean shouldClassBeInstrumented(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain) {
    return targetClassNames.contains(className);
  }

  @Override
  public ClassVisitor makeTransformer(ClassVisitor output, ClassLoader classLoader) {
    return new FileLeaksClassVisitor(output);
  }

  @Override
  public List<Class<?>> getRetransformClasses() {
    return targetClasses;
  }
}
