package com.zalviren.analysis.bytecode.values;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Objects;
import java.util.Optional;

/**
 * A value with its slot size, its type where known, and the field of this it was read from, if
 * any. THIS is the receiver; TOP is anything (a merge of unlike values, or an escape).
 */
public final class TypedValue implements Value {
  public static final TypedValue TOP = new TypedValue("TOP", null, 1, Optional.empty());
  public static final TypedValue SOME1 = new TypedValue("SOME", null, 1, Optional.empty());
  public static final TypedValue SOME2 = new TypedValue("SOME", null, 2, Optional.empty());
  public static final TypedValue THIS = new TypedValue("THIS", null, 1, Optional.empty());

  private final String kind;
  public final Type type;
  private final int size;
  public final Optional<String> field;

  private TypedValue(String kind, Type type, int size, Optional<String> field) {
    this.kind = kind;
    this.type = type;
    this.size = size;
    this.field = field;
  }

  @Override
  public int getSize() {
    return size;
  }

  /** Null for void (no value); an unknown type gives a one-slot value. */
  public static TypedValue fromType(Type type) {
    if (type == null) {
      return SOME1;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return new TypedValue("TYPED", type, type.getSize(), Optional.empty());
  }

  public static TypedValue fromTypeAndField(Type type, String field) {
    return new TypedValue("TYPED", type, type.getSize(), Optional.of(field));
  }

  /** The value of an LDC constant. */
  public static TypedValue fromConstant(Object constant) {
    if (constant instanceof Integer) {
      return fromType(Type.INT_TYPE);
    } else if (constant instanceof Float) {
      return fromType(Type.FLOAT_TYPE);
    } else if (constant instanceof Long) {
      return fromType(Type.LONG_TYPE);
    } else if (constant instanceof Double) {
      return fromType(Type.DOUBLE_TYPE);
    } else if (constant instanceof String) {
      return fromType(Type.getType(String.class));
    } else if (constant instanceof Type && ((Type) constant).getSort() == Type.METHOD) {
      return fromType(Type.getType("Ljava/lang/invoke/MethodType;"));
    } else if (constant instanceof Type) {
      return fromType(Type.getType(Class.class));
    }
    return SOME1;
  }

  /**
   * Equal values stay. Values read from the same field keep the field; other unlike values of one
   * size become some value of that size, and values of different sizes or top become top.
   */
  public static TypedValue merge(TypedValue v1, TypedValue v2) {
    if (v1.equals(v2)) {
      return v1;
    }
    if (v1 == TOP || v2 == TOP || v1.size != v2.size) {
      return TOP;
    }
    if (v1.field.isPresent() && v1.field.equals(v2.field)) {
      return new TypedValue("TYPED", null, v1.size, v1.field);
    }
    return v1.size == 2 ? SOME2 : SOME1;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TypedValue)) {
      return false;
    }
    TypedValue that = (TypedValue) other;
    return kind.equals(that.kind) && Objects.equals(type, that.type) && size == that.size
        && field.equals(that.field);
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, type, size, field);
  }

  @Override
  public String toString() {
    return kind + size + (type == null ? "" : " " + type) + field.map(f -> " ." + f).orElse("");
  }
}
