package com.zalviren.cover.resolve;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ClassTypeTerm;

import javax.annotation.Nullable;

/** Base class for resolution requests. */
public abstract class BaseRequest {

  /** Term of type where resolution is requested. */
  protected final ClassTypeTerm origin;

  /** Optional context of the request. */
  @Nullable protected final Tir context;

  /** Create request block. */
  protected BaseRequest(ClassTypeTerm origin, @Nullable Tir context) {

    this.origin = origin;
    this.context = context;
  }

  public final ClassTypeTerm getOrigin() {
    return this.origin;
  }

  /** Display name derived from the origin type. */
  public final String getDisplayName() {
    // This is the package name of the origin type, not its full type name.
    return ClassNames.getPackageName(origin.getRawClass());
  }

  @Nullable
  public final Tir getContext() {
    return this.context;
  }
}
