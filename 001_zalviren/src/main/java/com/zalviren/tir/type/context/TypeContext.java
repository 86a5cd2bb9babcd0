package com.zalviren.tir.type.context;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * The calls of one fuzzing session's class under test, made over the code under test's class
 * loader: the call of a member named by signature (the bean setters a value is built with) and the
 * call pattern of a method observed on a mock (the calls left to stub).
 */
public final class TypeContext {

  private final ClassLoaderProvider loader;

  /** The calls here need only the loader; the class name and index are the session's. */
  public TypeContext(String className, ClassLoader classLoader, ClassInfoIndex index) {
    this.loader = new ClassLoaderProvider(classLoader);
  }

  /** The call of the method named by name and descriptor on the type (declared there or inherited). */
  public ArgumentFlags create(ClassTypeTerm type, NameAndDescriptor method) {
    return ArgumentFlags.fromTypeToken(
        loader.resolveMethod(type.toRuntimeType(), method.name, method.descriptor,
            Collections.emptyList()));
  }

  /**
   * The call pattern of a method observed on a value of the receiver type; the observed arguments
   * do not narrow it, so the method's own type parameters stay raw.
   */
  public ArgumentFlags evaluate(TypeDescriptor2 receiverType, Method method,
      List<List<Object>> observedArguments) {
    return ArgumentFlags.fromTypeToken(
        Environment.create(receiverType.toRuntimeType(), method, new Bound[0]));
  }
}
