/*
 * Keeps one type term for this class and checks whether a name refers to it, comparing the name
 * against the term's simple name and its descriptor.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.TypeDescriptor;

public class TestClassForwardDeclaration {
  public static final ClassTypeTerm classInfo = new ClassTypeTerm(TestClassForwardDeclaration.class);

  //
  // Convenience methods for working with the test class
  //
  public static boolean matchesClassName(final String name) {
    if (name.equals(TypeTerms.getSimpleName(classInfo))) {
      return true;
    }
    if (name.equals(TypeTerms.getDescriptor((TypeDescriptor) classInfo))) {
      return true;
    }
    // Slash-separated names are retried with dots, so a/b/C is compared as a.b.C.
    if (name.replace('/', '.').equals(TypeTerms.getSimpleName(classInfo))) {
      return true;
    }
    if (name.replace('/', '.').equals(TypeTerms.getDescriptor((TypeDescriptor) classInfo))) {
      return true;
    }
    return false;
  }
}
