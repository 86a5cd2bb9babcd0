/*
 * Wraps one thread's tape ByteBuffer; TapeWriter locks on the encoder while appending records or
 * recycling its buffer, and toString reports position, limit and capacity.
 */
package com.zalviren.cover.ris.runtime.trace.tape;


import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import java.nio.ByteBuffer;

public class TapeEncoder {
  public final ByteBuffer buffer;

  public TapeEncoder(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public String toString() {
    final String FORMAT = "TapeEncoder{pos=%d lim%d cap=%d}";
    return ValueFormatter.format(FORMAT, buffer.position(), buffer.limit(), buffer.capacity());
  }
}
