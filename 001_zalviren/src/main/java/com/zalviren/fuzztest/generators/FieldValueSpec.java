/*
 * A value request for a class type that also carries an optional TypeDescriptor2 reference.
 * Instances come only from the builder, which takes the type first and then an optional Tir
 * context and type reference. build() passes the type and context to BaseRequest and keeps the
 * reference on the request.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.resolve.BaseRequest;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;

public final class FieldValueSpec extends BaseRequest {

  public static FieldValueSpecBuilder builder(final ClassTypeTerm type) {
    return new FieldValueSpecBuilder(type);
  }

  private final @Nullable TypeDescriptor2 typeRef;

  private FieldValueSpec(final ClassTypeTerm type, final Tir ctx, final @Nullable TypeDescriptor2 typeRef) {
    super(type, ctx);
    this.typeRef = typeRef;
  }

  public @Nullable TypeDescriptor2 getTypeRef() {
    return typeRef;
  }

  public static final class FieldValueSpecBuilder {
    private final ClassTypeTerm type;
    private @Nullable Tir context;
    private @Nullable TypeDescriptor2 typeRef;

    private FieldValueSpecBuilder(final ClassTypeTerm type) {
      this.type = type;
    }

    public FieldValueSpecBuilder withContext(final @Nullable Tir context) {
      this.context = context;
      return this;
    }

    public FieldValueSpecBuilder withTypeRef(final @Nullable TypeDescriptor2 typeRef) {
      this.typeRef = typeRef;
      return this;
    }

    /**
     * A context or type reference that was never set stays null. Each call builds a new request
     * from the builder's current fields, so one builder can produce several requests.
     */
    public FieldValueSpec build() {
      return new FieldValueSpec(type, context, typeRef);
    }
  }
}
