/*
 * A value request with a class type, an optional Tir context and a size. SizedSpecBuilder takes
 * size then type and gives both, with any context, to the private constructor. BaseRequest
 * receives the type and context, and the size stays here.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.resolve.BaseRequest;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ClassTypeTerm;

import javax.annotation.Nullable;

public final class SizedSpec extends BaseRequest {

  public static SizedSpecBuilder builder(final int size,final ClassTypeTerm type) {
    return new SizedSpecBuilder(type, size);
  }

  private final int size;

  private SizedSpec(
      final ClassTypeTerm type,
      final int size,
      final boolean isExact,
      final @Nullable Tir context) {
    super(type, context);
    this.size = size;
  }

  public int getSize() {
    return size;
  }

  public static final class SizedSpecBuilder {
    private final ClassTypeTerm type;
    private final int size;
    private @Nullable Tir context;

    private SizedSpecBuilder(final ClassTypeTerm type, final int size) {
      this.type = type;
      this.size = size;
    }

    public SizedSpecBuilder withContext(final Tir context) {
      this.context = context;
      return this;
    }

    public SizedSpec build() {
      return new SizedSpec(type, size, false, context);
    }
  }
}
