package com.zalviren.engine;

import com.zalviren.classinfo.ClassInformation;

import java.util.Objects;

/** A class of the index by name, with the information the index holds on it. */
public final class TypeInfo {
  public final String name;
  public final ClassInformation info;

  public TypeInfo(String name, ClassInformation info) {
    this.name = name;
    this.info = info;
  }

  @Override
  public boolean equals(Object o) {
    // Index results are sets: one entry per class name.
    return o instanceof TypeInfo && name.equals(((TypeInfo) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }
}
