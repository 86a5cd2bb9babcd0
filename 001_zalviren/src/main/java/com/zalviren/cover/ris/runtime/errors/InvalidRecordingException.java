/*
 * Checked error for a recording file that cannot be used, keeping the path and a free-text reason
 * and joining both into the message.
 */
package com.zalviren.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.text.GrowableCharBuffer;

import java.nio.file.Path;

public final class InvalidRecordingException extends Exception {

  public final Path recordingPath;

  public final String reason;

  public InvalidRecordingException(final Path path, final String reason) {
    this.recordingPath = path;
    this.reason = reason;
  }

  @Override
  public final String getMessage() {
    final GrowableCharBuffer builder = new GrowableCharBuffer();
    builder.append("Invalid Cover Replay recording: '");
    builder.append(this.recordingPath);
    builder.append("': ");
    builder.append(this.reason);
    return builder.toString();
  }
}
