package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

/** Recording session. */
public final class RecordingSession implements AutoCloseable {

  private final TapeWriter tape;

  public RecordingSession(TapeWriter tape, Object handler, MethodSignature callback) {
    this.tape = tape;
  }

  @Override
  public final void close() {
    // Closing the session closes the tape it was given, so callers must not use that tape
    // afterwards.
    tape.close();
  }
}
