package com.zalviren.cover.ris.runtime.text;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/** Text helpers of the agent runtime: names, literals and argument lists. */
public final class ValueFormatter {

  private ValueFormatter() {}

  /** Internal name to binary name: {@code foo/Bar$Baz} gives {@code foo.Bar$Baz}. */
  public static String toBinaryName(String internalName) {
    return internalName.replace('/', '.');
  }

  /** Binary name to internal name: {@code foo.Bar$Baz} gives {@code foo/Bar$Baz}. */
  public static String toInternalName(String binaryName) {
    return binaryName.replace('.', '/');
  }

  public static String format(String format, Object... args) {
    return String.format(format, args);
  }

  /** Splits at every separator, dropping empty entries and the blanks around each entry. */
  public static ObjectList<String> split(String value, char separator) {
    ObjectList<String> parts = new ObjectList<>();
    int start = 0;
    while (start <= value.length()) {
      int end = value.indexOf(separator, start);
      if (end < 0) {
        end = value.length();
      }
      String part = value.substring(start, end).trim();
      if (!part.isEmpty()) {
        parts.add(part);
      }
      start = end + 1;
    }
    return parts;
  }

  /** The value as it would be written in Java source: strings quoted, longs with L, etc. */
  public static String describeLiteral(@Nullable Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof String) {
      return '"' + escape((String) value) + '"';
    }
    if (value instanceof Character) {
      return "'" + escape(value.toString()) + "'";
    }
    if (value instanceof Long) {
      return value + "L";
    }
    if (value instanceof Float) {
      return value + "f";
    }
    if (value instanceof Byte) {
      return "(byte) " + value;
    }
    if (value instanceof Short) {
      return "(short) " + value;
    }
    return value.toString();
  }

  private static String escape(String text) {
    GrowableCharBuffer buffer = new GrowableCharBuffer(text.length() + 8);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': buffer.append("\\\""); break;
        case '\'': buffer.append("\\'"); break;
        case '\\': buffer.append("\\\\"); break;
        case '\n': buffer.append("\\n"); break;
        case '\r': buffer.append("\\r"); break;
        case '\t': buffer.append("\\t"); break;
        default: buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /** A literal for plain values, otherwise the object's own text. */
  public static String describe(@Nullable Object value) {
    if (value == null || value instanceof String || value instanceof Number
        || value instanceof Character || value instanceof Boolean) {
      return describeLiteral(value);
    }
    if (value instanceof Class) {
      return ((Class<?>) value).getName() + ".class";
    }
    if (value instanceof Object[]) {
      return "[" + formatArguments((Object[]) value) + "]";
    }
    return value.toString();
  }

  /** The described values, separated by commas. */
  public static String formatArguments(Object[] values) {
    GrowableCharBuffer buffer = new GrowableCharBuffer();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      buffer.append(describe(values[i]));
    }
    return buffer.toString();
  }

  /** The smaller of the cap and the length. */
  public static int cappedLength(int cap, int length) {
    return Math.min(cap, length);
  }

  /** The major version of the class file (50 for Java 6, 61 for Java 17). */
  public static int classMajorVersion(ClassReader reader) {
    return reader.readShort(6);
  }

  /** Primitives, their boxes, String and Class: values that the tape holds as they are. */
  public static boolean isPlainType(Type type) {
    switch (type.getSort()) {
      case Type.ARRAY:
        return false;
      case Type.OBJECT:
        switch (type.getInternalName()) {
          case "java/lang/String":
          case "java/lang/Class":
          case "java/lang/Boolean":
          case "java/lang/Byte":
          case "java/lang/Character":
          case "java/lang/Short":
          case "java/lang/Integer":
          case "java/lang/Long":
          case "java/lang/Float":
          case "java/lang/Double":
            return true;
          default:
            return false;
        }
      default:
        return true;
    }
  }

  /** The leading lower-case letters of a name: {@code getValue} gives {@code get}. */
  public static String lowercasePrefix(String name) {
    int end = 0;
    while (end < name.length() && Character.isLowerCase(name.charAt(end))) {
      end++;
    }
    return name.substring(0, end);
  }

  public static String replaceFirst(String value, String target, String replacement) {
    int index = value.indexOf(target);
    if (index < 0) {
      return value;
    }
    return value.substring(0, index) + replacement + value.substring(index + target.length());
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();
    return file;
  }

  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    while ((count = input.read(buffer)) >= 0) {
      output.write(buffer, 0, count);
    }
  }
}
