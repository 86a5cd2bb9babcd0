/*
 * A literal node holding a constant value of a given type, with no children and no side effects.
 * The constructor checks the value against the type and wraps Java enum constants in EnumValue.
 * getValue unwraps them again, while getRawValue, matches and hashCodeDepth work on the stored
 * form. toLiteralString chooses a suffix or quotes by type. copy and clone build a new node
 * through the same constructor checks.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.EnumValue;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

/** Represents a literal value in the code. */
public class ImmediateExpression extends Step implements Cloneable {
  private final Object value;

  public ImmediateExpression(TypeDescriptor2 type, @Nullable Object value) {
    super(StepKind.immediate, type);
    // Any non-null value needs a constant type, while a null value is allowed with any type at
    // this point.
    if (value != null && !TypeTerms.isConstantType(type)) {
      throw new IllegalArgumentException(
          String.format(
              "either value (%s) is null or type (%s) should be immediate type",
              value, TypeTerms.getPackageName(type)));
    }
    // Primitive types other than void cannot hold null, so a null value with the int type fails
    // here with a NullPointerException.
    if (TypeTerms.isPrimitive(type) && !type.equals(TypeTerms.voidType)) {
      Objects.requireNonNull(value, "Primitive types don't have null values");
    }
    // Enum constants are wrapped before the assignability check below, and that check skips
    // EnumValue, so enum literals are never tested against the raw class.
    if (value instanceof Enum) {
      assert TypeTerms.isEnum(type) : "Enum value should have enum type";
      value = new EnumValue((Enum) value);
    }
    if (value != null && !(value instanceof EnumValue)) {
      // Boxing the runtime type lets a primitive type such as int accept its wrapper object such
      // as Integer, since value is always an object. A subclass of the raw class also passes.
      if (!TypeHelper.boxType(type.toRuntimeType()).getRawClass()
          .isAssignableFrom(value.getClass())) {
        throw new IllegalArgumentException(
            String.format(
                "Type of immediate expr (%s) should be assignable from given value (%s)",
                TypeTerms.getPackageName(type), value));
      }
    }
    this.value = value;
  }

  public final Object getValue() {
    if (value instanceof EnumValue) {
      return ((EnumValue) value).getValue();
    }
    return value;
  }

  /**
   * Note: This returns {@link EnumValue}s rather than <code>Enum</code>s when the
   * immediate value represents an enum value.
   * @return Raw, internal representation of the immediate expression value.
   */
  public final Object getRawValue() {
    return value;
  }

  public final boolean isNull() {
    return value == null;
  }

  @Override
  public Step[] children() {
    return new Step[0];
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  public final String toLiteralString() {
    StringBuilder result = new StringBuilder();
    // A null literal is printed as its runtime type name in parentheses followed by null, so the
    // type stays visible.
    if (value == null) {
      Bound b = getType().toRuntimeType();
      StringBuilder nullString = new StringBuilder();
      nullString.append(b.getTypeName());
      result.append("(").append(nullString.toString()).append(")null");
    } else {
      // Byte, short, long, float and double values get a marker, so a long 5 becomes 5L and a byte
      // 5 becomes 5b. Char and string values are escaped and quoted, and any other type, such as
      // int or boolean, is printed as is.
      if (getType().equals(TypeTerms.byteType)) {
        result.append(value.toString());
        result.append('b');
      } else if (getType().equals(TypeTerms.shortType)) {
        result.append(value.toString());
        result.append("s");
      } else if (getType().equals(TypeTerms.charType)) {
        result.append('\'');
        result.append(StringEscapeUtils.escapeJava(value.toString()));
        result.append('\'');
      } else if (getType().equals(TypeTerms.longType)) {
        result.append(value.toString());
        result.append("L");
      } else if (getType().equals(TypeTerms.floatType)) {
        result.append(value.toString());
        result.append("f");
      } else if (getType().equals(TypeTerms.doubleType)) {
        result.append(value.toString());
        result.append("d");
      } else if (getType().equals(TypeTerms.stringType)) {
        result.append('"');
        result.append(StringEscapeUtils.escapeJava(value.toString()));
        result.append('"');
      } else {
        result.append(value.toString());
      }
    }
    return result.toString();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append(toLiteralString());
    return result.toString();
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && Objects.equals(this.value, ((ImmediateExpression) other).value);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    return Objects.hash(super.hashCodeDepth(depth), this.value);
  }

  /**
   * The copy passes through the constructor again and shares the same value object. A stored
   * EnumValue passes the checks, since it is not an Enum and skips the assignability test.
   */
  public final ImmediateExpression copy() {
    return new ImmediateExpression(getType(), value);
  }

  @Override
  public Object clone() {
    return copy();
  }
}
