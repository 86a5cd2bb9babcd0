package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.shadow.Invocation2;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import javax.annotation.Nullable;

/** Recording session: turns the ended invocations and field assignments into tape records. */
public final class RecordingSession implements AutoCloseable {

  private final TapeWriter tape;

  private final Object lock;

  private final RuntimeStatistics stats;

  public RecordingSession(TapeWriter tape, Object lock, RuntimeStatistics stats) {
    this.tape = tape;
    this.lock = lock;
    this.stats = stats;
  }

  /**
   * Writes the record of an ended invocation; end is the thread's sequence clock at its end and
   * value the returned, or with {@link TapeWriter#FLAG_THROWS} the thrown, value.
   */
  public final void recordInvocation(Invocation2 invocation, long end, int flags,
      @Nullable Object value) {
    TraceMember member = invocation.getMember().member;
    if (member.isStatic) {
      flags |= TapeWriter.FLAG_STATIC;
    }
    tape.writeRecord(flags, invocation.getThreadId(), invocation.getSequence(), end, member.id,
        invocation.getOwner(), value, invocation.getArguments());
  }

  /** Writes the record of an assignment to a field; the target is null for a static field. */
  public final void recordFieldAssignment(TracedMember field, int threadId, long sequence,
      @Nullable Object target, @Nullable Object value) {
    tape.writeFieldRecord(threadId, sequence, field.member.id, field.member.isStatic ? null : target,
        value);
  }

  @Override
  public final void close() {
    // Closing the session closes the tape it was given, so callers must not use that tape
    // afterwards.
    tape.close();
  }
}
