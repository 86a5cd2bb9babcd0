package com.zalviren.cover.resolve;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Resolution request for values. */
public class ValueRequest extends BaseRequest {

  /** Create builder for origin type and index. */
  public static Builder builder(int index, ClassTypeTerm origin) {
    return new Builder(origin, index);
  }

  /**
   * Initialise from previous request with moved index; the source filter is not copied.
   *
   * @param delta difference between new and old index value
   */
  public final Builder advance(int delta) {
    // The new index is the old index plus delta; for example, index 2 and delta 3 give 5. Every
    // other field except source is copied from this request, so a source filter must be set again
    // on the returned builder if needed.
    Builder builder =
        new Builder(this.getOrigin(), this.index + delta)
            .setAnnotations(this.annotations)
            .setOwner(this.owner)
            .setLabel(this.label)
            .setValue(this.value)
            .setContext(this.getContext())
            .setVisible(this.visible)
            .setCacheable(this.cacheable)
            .setScope(this.scope)
            .setName(this.name)
            .setInherited(this.inherited)
            .setExact(this.exact)
            .setOffset(this.offset)
            .setPeriod(this.period)
            .setMockingForbidden(this.mockingForbidden);
    return builder;
  }

  /** Type annotations. */
  @Nullable private final List<String> annotations;

  /** Signature of parameter to provide value for. */
  @Nullable private final MethodSignature owner;

  /** Optional label of parameter to provide value for. */
  @Nullable private final String label;

  /** Optional value. */
  @Nullable private final Object value;

  /** Optional source class filter. */
  @Nullable private final ClassName source;

  private final boolean visible;

  private final boolean inherited;

  private final boolean cacheable;

  /** Optional expression scope type. */
  @Nullable private final TypeDescriptor2 scope;

  /** Optional expression name. */
  @Nullable private final String name;

  /** Distinct value index. */
  private final int offset;

  /** Distinctness period. */
  private final int period;

  /** Instance index. */
  private int index;

  /** Prefer exact matching. */
  private boolean exact;

  /** No mock may stand in for the value. */
  private final boolean mockingForbidden;

  /**
   * Create value request block.
   *
   * @param scope Type of object to call member on.
   * @param name Name of expression.
   * @param index Instance index.
   * @param offset Distinct value index.
   * @param period Distinct values period.
   */
  private ValueRequest(
      ClassTypeTerm origin,
      @Nullable List<String> annotations,
      @Nullable MethodSignature owner,
      @Nullable String label,
      @Nullable Object value,
      @Nullable Tir context,
      @Nullable ClassName source,
      boolean cacheable,
      boolean visible,
      @Nullable TypeDescriptor2 scope,
      @Nullable String name,
      boolean inherited,
      int index,
      boolean exact,
      int offset,
      int period,
      boolean mockingForbidden) {
    super(origin, context);
    this.annotations = annotations;
    this.owner = owner;
    this.label = label;
    this.value = value;
    this.source = source;
    this.cacheable = cacheable;
    this.visible = visible;
    this.scope = scope;
    this.name = name;
    this.inherited = inherited;
    // Index and exact are not final, but nothing shown here changes them after construction.
    this.index = index;
    this.exact = exact;
    this.offset = offset;
    this.period = period;
    this.mockingForbidden = mockingForbidden;
  }

  /** Return new request with specified distinct value index. */
  public final ValueRequest withOffset(int offset) {
    // Unlike advance, this keeps every field, including source and index, and replaces only the
    // offset.
    return new ValueRequest(
        this.origin,
        this.annotations,
        this.owner,
        this.label,
        this.value,
        this.context,
        this.source,
        this.cacheable,
        this.visible,
        this.scope,
        this.name,
        this.inherited,
        this.index,
        this.exact,
        offset,
        this.period,
        this.mockingForbidden);
  }

  /** Type annotations. */
  @Nullable
  public final List<String> getAnnotations() {
    return this.annotations;
  }

  @Nullable
  public final MethodSignature getOwner() {
    return this.owner;
  }

  @Nullable
  public final String getLabel() {
    return this.label;
  }

  @Nullable
  public final Object getValue() {
    return this.value;
  }

  @Nullable
  public final ClassName getSource() {
    return this.source;
  }

  public final boolean getCacheable() {
    return this.cacheable;
  }

  public final boolean getVisible() {
    return this.visible;
  }

  @Nullable
  public final TypeDescriptor2 getScope() {
    return this.scope;
  }

  @Nullable
  public final String getName() {
    return this.name;
  }

  public final int getIndex() {
    return this.index;
  }

  public final boolean getInherited() {
    return this.inherited;
  }

  public final boolean getExact() {
    return this.exact;
  }

  public final int getOffset() {
    return this.offset;
  }

  public final int getPeriod() {
    return this.period;
  }

  public final boolean isMockingForbidden() {
    return this.mockingForbidden;
  }

  /** Value request builder. */
  public static final class Builder {

    /** Type annotations. */
    @Nullable private List<String> annotations;

    /** Signature of parameter to provide value for. */
    @Nullable private MethodSignature owner;

    /** Optional label of parameter to provide value for. */
    @Nullable private String label;

    /** Optional value. */
    @Nullable private Object value;

    /** Provided external context. */
    @Nullable private Tir context;

    /** Optional source class filter. */
    @Nullable private ClassName source;

    /** Term of type where resolution is requested. */
    private final ClassTypeTerm origin;

    private boolean visible;
    private boolean inherited;
    private boolean cacheable;

    /** Optional expression scope type. */
    @Nullable private TypeDescriptor2 scope;

    /** Optional expression name. */
    @Nullable private String name;

    /** Instance index. */
    private final int index;

    /** Prefer exact matching. */
    private boolean exact;

    /** Distinct value index. */
    private int offset = 0;

    /** Distinct values period. */
    private int period = 1;

    /** No mock may stand in for the value. */
    private boolean mockingForbidden;

    /** From origin type and index. */
    private Builder(ClassTypeTerm origin, int index) {
      this.origin = origin;
      this.index = index;
    }

    /** Set type annotations list from the annotations of a class. */
    public final Builder setAnnotationsOfClass(Class<?> type) {
      // Stores each annotation's toString form in the order the helper returns them. It replaces
      // any list set earlier, and setAnnotations afterwards replaces it again.
      this.annotations =
          ReflectionUtils.getDeclaredAnnotationsSorted(type)
              .stream()
              .map(Annotation::toString)
              .collect(Collectors.toList());
      return this;
    }

    /** Set type annotations list. */
    public final Builder setAnnotations(@Nullable List<String> annotations) {
      this.annotations = annotations;
      return this;
    }

    /** @param owner signature of parameter to provide value for */
    public final Builder setOwner(@Nullable MethodSignature owner) {
      this.owner = owner;
      return this;
    }

    /** @param label optional label of parameter to provide value for */
    public final Builder setLabel(@Nullable String label) {
      this.label = label;
      return this;
    }

    /** @param value optional value */
    public final Builder setValue(@Nullable Object value) {
      this.value = value;
      return this;
    }

    /** @param context context of the request */
    public final Builder setContext(@Nullable Tir context) {
      this.context = context;
      return this;
    }

    /** @param source optional source class filter */
    public final Builder setSource(@Nullable ClassName source) {
      this.source = source;
      return this;
    }

    public final Builder setVisible(boolean visible) {
      this.visible = visible;
      return this;
    }

    public final Builder setCacheable(boolean cacheable) {
      this.cacheable = cacheable;
      return this;
    }

    /** @param scope type of object to call member on */
    public final Builder setScope(@Nullable TypeDescriptor2 scope) {
      this.scope = scope;
      return this;
    }

    /** @param name optional expression name */
    public final Builder setName(@Nullable String name) {
      this.name = name;
      return this;
    }

    public final Builder setInherited(boolean inherited) {
      this.inherited = inherited;
      return this;
    }

    /** @param exact Prefer exact matching */
    public final Builder setExact(boolean exact) {
      this.exact = exact;
      return this;
    }

    /** @param offset distinct value index */
    public final Builder setOffset(int offset) {
      assert offset >= 0 : "non-negative distinct object index expected, but got " + offset;
      this.offset = offset;
      return this;
    }

    /** @param period distinct object max period */
    public final Builder setPeriod(int period) {
      // This check only runs with assertions enabled. Without them, a zero or negative period is
      // stored unchanged.
      assert period > 0 : "positive distinct object max period expected, but got " + period;
      this.period = period;
      return this;
    }

    /** @param mockingForbidden no mock may stand in for the value */
    public final Builder setMockingForbidden(boolean mockingForbidden) {
      this.mockingForbidden = mockingForbidden;
      return this;
    }

    /** Initialise from set fields. */
    public final ValueRequest build() {
      return new ValueRequest(
          origin,
          annotations,
          owner,
          label,
          value,
          context,
          source,
          cacheable,
          visible,
          scope,
          name,
          inherited,
          index,
          exact,
          offset,
          period,
          mockingForbidden);
    }
  }
}
