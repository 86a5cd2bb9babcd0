package com.zalviren.cover.ris.runtime.text;

import java.util.Arrays;

/**
 * A character buffer that grows as text is appended, used by the agent runtime to build messages
 * without touching the JDK classes that it instruments.
 */
public final class GrowableCharBuffer {
  private char[] chars;
  private int length;

  public GrowableCharBuffer() {
    this(64);
  }

  public GrowableCharBuffer(int capacity) {
    this.chars = new char[Math.max(capacity, 16)];
  }

  public final GrowableCharBuffer append(char c) {
    ensureCapacity(length + 1);
    chars[length++] = c;
    return this;
  }

  public final GrowableCharBuffer append(int value) {
    return append(Integer.toString(value));
  }

  public final GrowableCharBuffer append(long value) {
    return append(Long.toString(value));
  }

  public final GrowableCharBuffer append(Object value) {
    return append(String.valueOf(value));
  }

  public final GrowableCharBuffer append(String text) {
    if (text == null) {
      text = "null";
    }
    ensureCapacity(length + text.length());
    text.getChars(0, text.length(), chars, length);
    length += text.length();
    return this;
  }

  public final int length() {
    return length;
  }

  private void ensureCapacity(int needed) {
    if (needed > chars.length) {
      chars = Arrays.copyOf(chars, Math.max(needed, chars.length << 1));
    }
  }

  @Override
  public final String toString() {
    return new String(chars, 0, length);
  }
}
