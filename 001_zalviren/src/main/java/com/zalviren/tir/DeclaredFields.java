package com.zalviren.tir;

import java.util.SortedSet;

/** Implemented by classes which have a field list. */
public interface DeclaredFields {
  /**
   * Sorted and de-duplicated by field name through FieldDeclaration2.compareTo, so one name holds
   * one field.
   */
  SortedSet<FieldDeclaration2> getDeclarations();
}
