package com.zalviren.cover.ris.runtime.text;

import java.util.Objects;

/** Key of a traced field: the binary name of its class and the field name. */
public final class FieldKey {
  public final String className;
  public final String fieldName;

  public FieldKey(String className, String fieldName) {
    this.className = className;
    this.fieldName = fieldName;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof FieldKey)) {
      return false;
    }
    FieldKey other = (FieldKey) o;
    return className.equals(other.className) && fieldName.equals(other.fieldName);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(className, fieldName);
  }

  @Override
  public final String toString() {
    return className + "." + fieldName;
  }
}
