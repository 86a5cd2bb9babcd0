package com.zalviren.cover.ris.runtime.trace.tape;


import javax.annotation.Nullable;

/**
 * The visitor pattern used in the tape reader. A visitor is called for events such as processing a new record.
 */
public interface TapeVisitor {

  /**
   * Notification handler for the beginning of the tape scan, specifying the tape file length.
   */
  void begin(long tapeLength);

  /**
   * Notification handler for the end of the tape scan.
   */
  void finish();

  /**
   * Call for classic method invocation record.
   *
   * @param threadId Identifier of the thread that made the invocation
   * @param timeBegin Timestamp of invocation start
   * @param timeEnd Timestamp of invocation completion
   * @param memberId Method index, a unique identifier for the recording's subject executable
   * @param flags Record flags
   * @param returning Return value
   * @param thisObject Identifier for 'this' in non-static invocations, or null for static invocations
   * @param arguments Parameters passed to the invoked executable
   */
  void visitRecord(int threadId,
                   long timeBegin,
                   long timeEnd,
                   int memberId,
                   int flags,
                   TapeValue returning,
                   @Nullable ObjectIdRecord thisObject,
                   TapeValue[] arguments);

  /**
   * Call for field assignment record.
   *
   * @param threadId Identifier of the thread that made the assignment
   * @param timeBegin Timestamp of the assignment
   * @param timeEnd Timestamp of the assignment
   * @param memberId Field index, a unique identifier for the recording's subject field
   * @param thisObject Identifier for the target object, or null for a static field
   * @param value The assigned value
   */
  void visitFieldRecord(int threadId,
                        long timeBegin,
                        long timeEnd,
                        int memberId,
                        @Nullable ObjectIdRecord thisObject,
                        TapeValue value);

  /**
   * Call providing the visitor a notification for a new entry about to be processed. The reader is currently positioned at <b>position</b>, while the
   * visitor has been notified about <b>entriesVisited</b> entries.
   *
   * This method is called at the beginning of each entry, that is, before any other notification in respect to that entry, and once more before the
   * {@link #finish()} callback.
   */
  void visitEntry(long position, int entriesVisited);

}
