package com.zalviren.cover.ris.output.text;

import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectIdRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A {@link TapeVisitor} that keeps track of the read position to give reading feedback, and hands
 * each record on as a method invocation or a field assignment.
 */
public abstract class ProgressTracker implements TapeVisitor {
  private static final Logger LOGGER = LogSupport.getLogger(ProgressTracker.class);

  private int lastPercent;

  /** Total tape size in bytes. */
  protected long size;

  /** Current tape position in bytes. */
  protected long position;

  /** Number of records read so far. */
  protected long recordCount;

  /** Called once before the first record, with the tape size in bytes. */
  public void onStart(long tapeSize) {}

  /** Called once after the last record. */
  public void onFinish() {}

  /**
   * An invocation: its thread, the thread's sequence clock when it began and ended, the member,
   * the record flags, the returned (or thrown) value, 'this' (null when static) and the arguments.
   */
  public void onMethodInvocation(int threadId, long sequenceNumber, long endSequence, int memberId,
      int flags, TapeValue returned, @Nullable ObjectIdRecord target, TapeValue[] arguments) {}

  /** A field assignment: its thread, its clock, the field, the target (null when static), value. */
  public void onFieldAssignment(int threadId, long sequenceNumber, long endSequence, int fieldId,
      @Nullable ObjectIdRecord target, TapeValue value) {}

  @Override
  public void begin(long tapeLength) {
    // A size of 0 is allowed, because progress divides by 1 in that case.
    this.size = tapeLength;
    this.lastPercent = 0;
    onStart(tapeLength);
  }

  @Override
  public void finish() {
    onFinish();
  }

  @Override
  public void visitRecord(int threadId, long sequenceNumber, long endSequence, int memberId,
      int flags, TapeValue returned, @Nullable ObjectIdRecord target, TapeValue[] arguments) {
    onMethodInvocation(
        threadId, sequenceNumber, endSequence, memberId, flags, returned, target, arguments);
  }

  @Override
  public void visitFieldRecord(int threadId, long sequenceNumber, long endSequence,
      int fieldId, @Nullable ObjectIdRecord target, TapeValue value) {
    onFieldAssignment(threadId, sequenceNumber, endSequence, fieldId, target, value);
  }

  @Override
  public void visitEntry(long position, int entriesVisited) {
    this.position = position;
    this.recordCount = entriesVisited;
    // For example, position 512 of size 1024 gives 50.
    int percent = (int) (100.0f * position / (size == 0 ? 1 : size));
    // Reports each step of at least 5 points from the last report, and at 100.
    if (percent - lastPercent >= 5 || percent == 100) {
      LOGGER.debug("Reading the trace: {}%, {} records, {} MiB", percent, entriesVisited,
          String.format("%.1f", position / 1048576f));
      WatchdogTimer.stop();
      lastPercent = percent;
    }
  }
}
