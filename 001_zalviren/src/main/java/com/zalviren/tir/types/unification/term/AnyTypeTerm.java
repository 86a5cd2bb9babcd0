package com.zalviren.tir.types.unification.term;

import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;

import java.util.List;

/**
 * The term of an argument that nothing constrains: the wildcard <code>?</code>. It equals every
 * unbounded wildcard term, such as the one a solution gives for a variable it left open.
 */
public final class AnyTypeTerm extends WildcardTypeTerm {
  public static final AnyTypeTerm INSTANCE = new AnyTypeTerm();

  private AnyTypeTerm() {
    super(null, List.of());
  }
}
