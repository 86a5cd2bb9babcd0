package com.zalviren.tir.values.builtin;

import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.util.Optional;

/** Value terms of the built-in types. */
public final class BuiltinTypes {

  private BuiltinTypes() {}

  /**
   * The name of the class, as a String value term; empty when there is no class or the class
   * loader does not see it.
   */
  public static Optional<ImmediateExpression> createClassNameValueTerm(
      ClassTypeTerm type, ClassLoaderProvider classLoaderProvider) {
    if (type == null) {
      return Optional.empty();
    }
    try {
      classLoaderProvider.loadClass(type.getRawClass().getName());
    } catch (RuntimeException | LinkageError e) {
      return Optional.empty();
    }
    return Optional.of(new ImmediateExpression(TypeTerms.stringType, type.getRawClass().getName()));
  }
}
