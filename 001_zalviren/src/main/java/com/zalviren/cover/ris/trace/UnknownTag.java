package com.zalviren.cover.ris.trace;

/**
 * An object known only by its id on the tape, until the constructor that made it is found.
 */
public final class UnknownTag implements Tag {

  /** The object id of the tape. */
  public final int index;

  public UnknownTag(int index) {
    this.index = index;
  }

  @Override
  public String describe() {
    // Eight lower-case hex digits: id 255 gives "unk000000ff".
    return String.format("unk%08x", index);
  }

  @Override
  public String toString() {
    return describe();
  }
}
