package com.zalviren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.types.Bound;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The common supertype of a list of types is one that each of them is a subtype of; a type contains
 * an excluded class when it or one of its ancestors is that class.
 */
class TypeHelperTest {
  @Test
  void commonSuperTypeIsTheWidestOrObject() {
    assertEquals(Bound.of(Number.class),
        TypeHelper.commonSuperType(Arrays.asList(Bound.of(Integer.class), Bound.of(Number.class))));
    assertEquals(Bound.OBJECT, TypeHelper.commonSuperType(Arrays.asList(
        Bound.of(Integer.class), Bound.of(String.class), Bound.of(Long.class))));
  }

  @Test
  void containsAnyOfTestsTheTypeAndItsAncestors() {
    List<ClassName> excluded = List.of(ClassName.fromClass(Number.class));
    assertTrue(TypeHelper.containsAnyOf(Bound.of(Number.class), excluded));
    assertTrue(TypeHelper.containsAnyOf(Bound.of(Integer.class), excluded));
  }
}
