package com.zalviren.cover.resolve;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;

/** Resolution request for object creation. */
public class ObjectRequest extends BaseRequest {

  /** Create builder for origin type and remaining number of objects. */
  public static Builder builder(int remaining, ClassTypeTerm origin) {
    // The arguments are in the opposite order to the Builder constructor, which takes origin
    // first.
    return new Builder(origin, remaining);
  }

  /** Optional label of parameter to create object for. */
  @Nullable private final String label;

  /** Signature of parameter to create object for. */
  @Nullable private final MethodSignature owner;

  /** True if object creation is required, false if it is optional. */
  private final boolean required;

  /** Optional scope expression type. */
  @Nullable private final TypeDescriptor2 scope;

  /** Remaining number of objects to create. */
  private int remaining;

  /** Use strict matching. */
  private final boolean strict;

  /** Distinct object index. */
  private final int index;

  /**
   * Distinct object max period. It defaults to 1 through the builder.
   */
  private final int period;

  /** Create object request block. */
  private ObjectRequest(
      ClassTypeTerm origin,
      @Nullable String label,
      @Nullable MethodSignature owner,
      @Nullable Tir context,
      boolean required,
      @Nullable TypeDescriptor2 scope,
      int remaining,
      boolean strict,
      int index,
      int period) {

    super(origin, context);
    this.label = label;
    this.owner = owner;
    this.required = required;
    this.remaining = remaining;
    this.scope = scope;
    this.strict = strict;
    this.index = index;
    this.period = period;
  }

  @Nullable
  public final String getLabel() {
    return this.label;
  }

  @Nullable
  public final MethodSignature getOwner() {
    return this.owner;
  }

  public final boolean getRequired() {
    return this.required;
  }

  @Nullable
  public final TypeDescriptor2 getScope() {
    return this.scope;
  }

  public final int getRemaining() {
    return this.remaining;
  }

  public final boolean getStrict() {
    return this.strict;
  }

  public final int getIndex() {
    return this.index;
  }

  public final int getPeriod() {
    return this.period;
  }

  /**
   * This is a pre-decrement, so it returns the new count. For example, 3 remaining gives 2. The
   * field is mutable, so every holder of this request sees the change.
   */
  public final int decrementRemaining() {
    return --this.remaining;
  }

  /** Object creation request builder. */
  public static final class Builder {

    /** Signature of parameter to create object for. */
    @Nullable private MethodSignature owner;

    /** Optional label of parameter to create object for. */
    @Nullable private String label;

    /** Provided external context. */
    @Nullable private Tir context;

    /** True if object creation is required, false if it is optional. */
    private boolean required;

    /** Term of type where resolution is requested. */
    private final ClassTypeTerm origin;

    /** Optional expression scope type. */
    @Nullable private TypeDescriptor2 scope;

    /** Remaining number of objects to create. */
    private final int remaining;

    /** Use strict matching. */
    private boolean strict;

    /** Distinct object index. */
    private int index = 0;

    /** Distinct object max period. */
    private int period = 1;

    /** From origin type and remaining number field values. */
    private Builder(ClassTypeTerm origin, int remaining) {
      this.origin = origin;
      this.remaining = remaining;
    }

    /**
     * @param owner signature of parameter to create object for
     */
    public final Builder setOwner(@Nullable MethodSignature owner) {
      this.owner = owner;
      return this;
    }

    /**
     * @param label optional label of parameter to create object for
     */
    public final Builder setLabel(@Nullable String label) {
      this.label = label;
      return this;
    }

    /**
     * @param context context of the request
     */
    public final Builder setContext(@Nullable Tir context) {
      this.context = context;
      return this;
    }

    /**
     * @param required true for mandatory object creation, false otherwise
     */
    public final Builder setRequired(boolean required) {
      this.required = required;
      return this;
    }

    /**
     * @param scope scope expression type
     */
    public final Builder setScope(@Nullable TypeDescriptor2 scope) {
      this.scope = scope;
      return this;
    }

    /** Build object request from initialised fields. */
    public final ObjectRequest build() {
      return new ObjectRequest(
          origin,
          label,
          owner,
          context,
          required,
          scope,
          remaining,
          strict,
          index,
          period);
    }

    /**
     * @param strict true to use strict matching
     */
    public final Builder setStrict(boolean strict) {
      this.strict = strict;
      return this;
    }

    /**
     * @param index distinct object index
     */
    public final Builder setIndex(int index) {
      assert index >= 0 : "non-negative distinct object index expected, but got " + index;
      this.index = index;
      return this;
    }

    /**
     * @param period distinct object max period
     */
    public final Builder setPeriod(int period) {
      // This check only runs with assertions enabled. Without them, a zero or negative period is
      // stored unchanged.
      assert period > 0 : "positive distinct object max period expected, but got " + period;
      this.period = period;
      return this;
    }
  }
}
