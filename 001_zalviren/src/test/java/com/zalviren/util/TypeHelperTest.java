package com.zalviren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.types.Bound;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The common supertype of a list of types is one that each of them is a subtype of. */
class TypeHelperTest {
  @Test
  void commonSuperTypeIsTheWidestOrObject() {
    assertEquals(Bound.of(Number.class),
        TypeHelper.commonSuperType(Arrays.asList(Bound.of(Integer.class), Bound.of(Number.class))));
    assertEquals(Bound.OBJECT, TypeHelper.commonSuperType(Arrays.asList(
        Bound.of(Integer.class), Bound.of(String.class), Bound.of(Long.class))));
  }
}
