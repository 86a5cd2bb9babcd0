/*
 * Wraps a decoded primitive, string or null read from the tape, and prints it in ValueFormatter's
 * literal form.
 */
package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import javax.annotation.Nullable;

public final class ObjectRecord implements TapeValue {
  /**
   * The reader returns this shared instance for every null entry instead of allocating a new
   * record.
   */
  public static final ObjectRecord NULL_VALUE = new ObjectRecord(null);

  @Nullable
  public final Object value;

  public ObjectRecord(@Nullable Object value) {
    this.value = value;
  }

  @Override
  public final String toString() {
    return ValueFormatter.describeLiteral(value);
  }
}
