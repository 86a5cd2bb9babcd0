package com.zalviren.engine;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IntInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The dictionary of a class: the constant values its bytecode names (field initial values, pushed
 * and loaded constants), one list per value type, each value once in order of appearance.
 */
public final class ClassInfoValue {

  /** The value types a dictionary holds, in the order the report cache writes them. */
  public enum ValueType {
    BYTE(byte.class, Byte.class),
    SHORT(short.class, Short.class),
    INT(int.class, Integer.class),
    LONG(long.class, Long.class),
    FLOAT(float.class, Float.class),
    DOUBLE(double.class, Double.class),
    CHAR(char.class, Character.class),
    STRING(String.class, String.class);

    /** The primitive form of the type; String stays String. */
    public final Class<?> unboxedType;
    public final Class<?> boxedType;

    ValueType(Class<?> unboxedType, Class<?> boxedType) {
      this.unboxedType = unboxedType;
      this.boxedType = boxedType;
    }

    /** The value type of a primitive, its wrapper or String; null for any other class. */
    @Nullable
    public static ValueType of(Class<?> type) {
      for (ValueType valueType : values()) {
        if (valueType.unboxedType == type || valueType.boxedType == type) {
          return valueType;
        }
      }
      return null;
    }
  }

  private static final ClassInfoValue EMPTY = new ClassInfoValue(new EnumMap<>(ValueType.class));

  private final Map<ValueType, List<?>> values;

  public ClassInfoValue(Map<ValueType, List<?>> values) {
    this.values = values;
  }

  /** The dictionary of a class whose definition is not known or not the application's. */
  public static ClassInfoValue empty() {
    return EMPTY;
  }

  /** Collects the dictionary of a class; a null node gives the empty dictionary. */
  public static ClassInfoValue of(@Nullable ClassNode classNode) {
    if (classNode == null) {
      return empty();
    }
    Map<ValueType, List<?>> values = new EnumMap<>(ValueType.class);
    for (FieldNode field : classNode.fields) {
      if (field.value != null) {
        add(values, fieldValue(field.desc, field.value));
      }
    }
    for (MethodNode method : classNode.methods) {
      if (method.instructions == null) {
        continue;
      }
      for (AbstractInsnNode insn : method.instructions) {
        if (insn instanceof LdcInsnNode) {
          add(values, ((LdcInsnNode) insn).cst);
        } else if (insn.getOpcode() == Opcodes.BIPUSH) {
          add(values, (byte) ((IntInsnNode) insn).operand);
        } else if (insn.getOpcode() == Opcodes.SIPUSH) {
          add(values, (short) ((IntInsnNode) insn).operand);
        }
      }
    }
    return new ClassInfoValue(values);
  }

  /** A constant field's value in its declared type (the class file keeps byte, short and char as int). */
  private static Object fieldValue(String descriptor, Object value) {
    if (value instanceof Integer) {
      int intValue = (Integer) value;
      switch (descriptor) {
        case "B":
          return (byte) intValue;
        case "S":
          return (short) intValue;
        case "C":
          return (char) intValue;
        default:
          return intValue;
      }
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static void add(Map<ValueType, List<?>> values, Object value) {
    ValueType type = ValueType.of(value.getClass());
    if (type == null) {
      // Class and method-handle constants are no dictionary values.
      return;
    }
    List<Object> list = (List<Object>) values.computeIfAbsent(type, t -> new ArrayList<>());
    if (!list.contains(value)) {
      list.add(value);
    }
  }

  /** The values of the given type (primitive or wrapper), or null when the dictionary has none. */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> List<T> getValues(Class<T> type) {
    ValueType valueType = ValueType.of(type);
    return valueType == null ? null : (List<T>) values.get(valueType);
  }

  /** Whether the dictionary holds values of the given type. */
  public boolean accepts(Class<?> type) {
    List<?> list = getValues(type);
    return list != null && !list.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassInfoValue)) {
      return false;
    }
    // A missing list and an empty one are the same dictionary (the cache writes both as count 0).
    ClassInfoValue other = (ClassInfoValue) o;
    for (ValueType type : ValueType.values()) {
      if (!Objects.equals(listOf(type), other.listOf(type))) {
        return false;
      }
    }
    return true;
  }

  private List<?> listOf(ValueType type) {
    List<?> list = values.get(type);
    return list == null ? Collections.emptyList() : list;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    for (ValueType type : ValueType.values()) {
      hash = 31 * hash + listOf(type).hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("{");
    for (ValueType type : ValueType.values()) {
      List<?> list = listOf(type);
      if (!list.isEmpty()) {
        builder.append(builder.length() > 1 ? ", " : "").append(type).append('=').append(list);
      }
    }
    return builder.append('}').toString();
  }
}
