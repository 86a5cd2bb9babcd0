package com.zalviren.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;

/**
 * A tape that cannot be read on: the record where reading stopped, its byte offset and the size of
 * the tape. The records before it were read.
 */
public final class TapeFormatException extends Exception {

  public final int recordIndex;

  public final long byteOffset;

  public final long totalBytes;

  public TapeFormatException(
      final String reason, final int recordIndex, final long byteOffset, final long totalBytes) {
    super(reason);
    this.recordIndex = recordIndex;
    this.byteOffset = byteOffset;
    this.totalBytes = totalBytes;
  }

  @Override
  public final String getMessage() {
    final GrowableCharBuffer builder = new GrowableCharBuffer();
    builder.append(super.getMessage());
    builder.append(" (record ");
    builder.append(this.recordIndex);
    builder.append(", offset ");
    builder.append(this.byteOffset);
    builder.append(" of ");
    builder.append(this.totalBytes);
    builder.append(" bytes)");
    return builder.toString();
  }
}
