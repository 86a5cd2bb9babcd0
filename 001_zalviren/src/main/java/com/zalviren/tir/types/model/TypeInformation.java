package com.zalviren.tir.types.model;

import com.zalviren.tir.types.Bound;

/**
 * What a runtime type of a class tells beyond its class: the arguments it is given.
 */
public final class TypeInformation {
  private final Bound[] typeArguments;

  public TypeInformation(Bound[] typeArguments) {
    this.typeArguments = typeArguments;
  }

  public Bound[] getTypeArguments() {
    return typeArguments.clone();
  }
}
