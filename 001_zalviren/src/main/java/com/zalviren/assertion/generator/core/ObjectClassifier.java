package com.zalviren.assertion.generator.core;

import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Classifies the objects met during assertion generation. */
public final class ObjectClassifier {
  /** Name of the bound of the type under test. */
  private final String className;

  private final ClassInfoIndex source;

  private ObjectClassifier(List<ActStep> steps, String className, ClassInfoIndex source) {
    this.className = className;
    this.source = source;
  }

  /**
   * The bound's name is stored as className and is what classify passes to the observer and field
   * lookups.
   */
  public static ObjectClassifier create(Tir tir, ClassInfoIndex source) {
    String className = tir.getMutType().getDefiningType().getRawClass().getName();
    return new ObjectClassifier(tir.getActSteps(), className, source);
  }

  /** Result of classifying an object. */
  static final class ClassificationResult {
    /**
     * A fresh result is not opaque and has no classes.
     */
    boolean opaque = false;

    List<Class<?>> classes = new ArrayList<>();

    static ClassificationResult of(Collection<Class<?>> classes) {
      ClassificationResult result = new ClassificationResult();
      result.classes.addAll(classes);
      return result;
    }
  }

  /**
   * A missing or null value gives an empty, non-opaque result. An object that has observers, an
   * array type, accessible fields, an overridden equals method or a Map type is marked opaque with no
   * classes. Otherwise the result holds just its runtime class.
   */
  final ClassificationResult classify(Map<Step, Object> stepMap, Step step) {
    Object obj = stepMap.get(step);
    if (obj == null) {
      return ClassificationResult.of(Collections.emptyList());
    }
    TypeDescriptor2 type = step.getType();
    Class<?> cls = obj.getClass();
    // Evaluated left to right, stopping at the first true condition, so the observer lookup always
    // runs first.
    boolean descend =
        !AssertionUtils.collectObservers(type, source, className).isEmpty()
            || TypeTerms.isArrayType(type)
            || !AssertionUtils.getFields(cls, className).isEmpty()
            || ReflectionUtils2.findMethodOrThrow(cls, "equals", Object.class).getDeclaringClass()
                != Object.class
            || type.anyClassMatches(Map.class::isAssignableFrom);
    if (!descend) {
      return ClassificationResult.of(Collections.singletonList(obj.getClass()));
    }
    ClassificationResult result = new ClassificationResult();
    result.opaque = true;
    return result;
  }
}
