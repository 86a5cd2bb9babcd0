package com.zalviren.analysis.bytecode.values;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

/**
 * What a trivial-getter analysis knows of a value: a constant, a field read, the receiver, some
 * other value, or top (anything, after a merge of unlike values). The number is the slot size.
 */
public final class TrivialValue implements Value {
  public static final TrivialValue CONST1 = new TrivialValue("CONST", 1);
  public static final TrivialValue CONST2 = new TrivialValue("CONST", 2);
  public static final TrivialValue FIELD1 = new TrivialValue("FIELD", 1);
  public static final TrivialValue FIELD2 = new TrivialValue("FIELD", 2);
  public static final TrivialValue SOME1 = new TrivialValue("SOME", 1);
  public static final TrivialValue SOME2 = new TrivialValue("SOME", 2);
  public static final TrivialValue THIS = new TrivialValue("THIS", 1);
  public static final TrivialValue TOP = new TrivialValue("TOP", 1);

  private final String kind;
  private final int size;

  private TrivialValue(String kind, int size) {
    this.kind = kind;
    this.size = size;
  }

  @Override
  public int getSize() {
    return size;
  }

  /** Equal values stay; unlike values of one size become some value of that size, else top. */
  public static TrivialValue merge(TrivialValue v1, TrivialValue v2) {
    if (v1 == v2) {
      return v1;
    }
    if (v1 == TOP || v2 == TOP || v1.size != v2.size) {
      return TOP;
    }
    return v1.size == 2 ? SOME2 : SOME1;
  }

  /** A constant pushed by LDC: long and double take two slots. */
  public static TrivialValue constFromObject(Object constant) {
    return constant instanceof Long || constant instanceof Double ? CONST2 : CONST1;
  }

  public static TrivialValue fieldFromType(Type type) {
    return type.getSize() == 2 ? FIELD2 : FIELD1;
  }

  /** Null for void (no value), one or two slots otherwise; an unknown type takes one slot. */
  public static TrivialValue someFromType(Type type) {
    if (type == null) {
      return SOME1;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return type.getSize() == 2 ? SOME2 : SOME1;
  }

  @Override
  public String toString() {
    return kind + size;
  }
}
