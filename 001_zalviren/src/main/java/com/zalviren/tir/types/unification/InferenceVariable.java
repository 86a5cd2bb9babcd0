package com.zalviren.tir.types.unification;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A type variable that no declaration holds, made fresh for inference (for instance for the
 * unknown arguments of an enclosing class). Each instance is a distinct variable.
 */
public final class InferenceVariable<D extends GenericDeclaration> implements TypeVariable<D> {
  private static final AtomicInteger counter = new AtomicInteger();

  private final String name = "?" + counter.incrementAndGet();

  @Override
  public Type[] getBounds() {
    return new Type[] {Object.class};
  }

  @Override
  public D getGenericDeclaration() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AnnotatedType[] getAnnotatedBounds() {
    return new AnnotatedType[0];
  }

  @Override
  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    return null;
  }

  @Override
  public Annotation[] getAnnotations() {
    return new Annotation[0];
  }

  @Override
  public Annotation[] getDeclaredAnnotations() {
    return new Annotation[0];
  }

  @Override
  public String toString() {
    return name;
  }
}
