package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Value of an annotation parameter: null, a string, a boolean, a class, an enum constant or an array
 * of values. Values compare by content.
 */
public abstract class AnnotationValue {

  private AnnotationValue() {}

  /** The JSON form that {@link #fromJson} reads. */
  public abstract Object toJson();

  /** The classes the value names (class literals and enum types, in arrays too). */
  public List<ClassName> getClassNames() {
    return Collections.emptyList();
  }

  /** The value as written in Java source. */
  public final String asString() {
    return toString();
  }

  /**
   * Reads a parameter value from JSON: null, a string, a boolean, an array of values, an object
   * {"className": class name} or an object {"enumClassName": class name, "constantName": name},
   * class names in the JSON form of {@link ClassName}.
   */
  public static AnnotationValue fromJson(Object json) {
    if (json == null) {
      return new NullValue();
    }
    if (json instanceof String) {
      return new StringValue((String) json);
    }
    if (json instanceof Boolean) {
      return new BooleanValue((Boolean) json);
    }
    if (json instanceof JSONArray) {
      List<AnnotationValue> values = new ArrayList<>();
      for (Object element : (JSONArray) json) {
        values.add(fromJson(element));
      }
      return new ArrayValue(values);
    }
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      if (object.containsKey("className")) {
        return new ClassValue(ClassName.fromJsonObject(object.get("className")));
      }
      if (object.containsKey("enumClassName")) {
        return new EnumConstantValue(ClassName.fromJsonObject(object.get("enumClassName")),
            (String) object.get("constantName"));
      }
    }
    throw new InvalidTirException("Unsupported annotation value " + json);
  }

  /** The null literal. */
  public static final class NullValue extends AnnotationValue {
    @Override
    public Object toJson() {
      return null;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof NullValue;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public String toString() {
      return "null";
    }
  }

  /** A string literal. */
  public static final class StringValue extends AnnotationValue {
    private final String value;

    public StringValue(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public Object toJson() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof StringValue && value.equals(((StringValue) o).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return '"' + value + '"';
    }
  }

  /** A boolean literal. */
  public static final class BooleanValue extends AnnotationValue {
    private final boolean value;

    public BooleanValue(boolean value) {
      this.value = value;
    }

    public boolean getValue() {
      return value;
    }

    @Override
    public Object toJson() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof BooleanValue && value == ((BooleanValue) o).value;
    }

    @Override
    public int hashCode() {
      return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }

  /** A class literal. */
  public static final class ClassValue extends AnnotationValue {
    private final ClassName className;

    public ClassValue(ClassName className) {
      this.className = className;
    }

    public ClassName getClassName() {
      return className;
    }

    @Override
    public List<ClassName> getClassNames() {
      return Collections.singletonList(className);
    }

    @Override
    public Object toJson() {
      JSONObject json = new JSONObject();
      json.put("className", className.toJson());
      return json;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ClassValue && className.equals(((ClassValue) o).className);
    }

    @Override
    public int hashCode() {
      return className.hashCode();
    }

    @Override
    public String toString() {
      return className.getQualifiedClassName() + ".class";
    }
  }

  /** A constant of an enum. */
  public static final class EnumConstantValue extends AnnotationValue {
    private final ClassName enumClassName;
    private final String constantName;

    public EnumConstantValue(ClassName enumClassName, String constantName) {
      this.enumClassName = enumClassName;
      this.constantName = constantName;
    }

    public ClassName getEnumClassName() {
      return enumClassName;
    }

    @Override
    public List<ClassName> getClassNames() {
      return Collections.singletonList(enumClassName);
    }

    public String getConstantName() {
      return constantName;
    }

    @Override
    public Object toJson() {
      JSONObject json = new JSONObject();
      json.put("enumClassName", enumClassName.toJson());
      json.put("constantName", constantName);
      return json;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof EnumConstantValue
          && enumClassName.equals(((EnumConstantValue) o).enumClassName)
          && constantName.equals(((EnumConstantValue) o).constantName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(enumClassName, constantName);
    }

    @Override
    public String toString() {
      return enumClassName.getQualifiedClassName() + "." + constantName;
    }
  }

  /** An array of values. */
  public static final class ArrayValue extends AnnotationValue {
    private final List<AnnotationValue> values;

    public ArrayValue(List<? extends AnnotationValue> values) {
      this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<AnnotationValue> getValues() {
      return values;
    }

    @Override
    public List<ClassName> getClassNames() {
      return values.stream()
          .flatMap(value -> value.getClassNames().stream())
          .collect(Collectors.toList());
    }

    @Override
    public Object toJson() {
      JSONArray json = new JSONArray();
      for (AnnotationValue value : values) {
        json.add(value.toJson());
      }
      return json;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ArrayValue && values.equals(((ArrayValue) o).values);
    }

    @Override
    public int hashCode() {
      return values.hashCode();
    }

    @Override
    public String toString() {
      return values.stream().map(AnnotationValue::toString)
          .collect(Collectors.joining(", ", "{", "}"));
    }
  }
}
