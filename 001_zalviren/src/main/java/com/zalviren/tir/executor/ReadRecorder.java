package com.zalviren.tir.executor;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.Runtime;

import java.util.Collections;
import java.util.Set;

/**
 * Records, through the read/write runtime, the fields an invocation reads. The reads of the last
 * recorded invocation stay available until the next one starts.
 */
public final class ReadRecorder implements MockitoBridge {

  /** One recorder for the whole process, as the read/write runtime is one. */
  public static final ReadRecorder INSTANCE = new ReadRecorder();

  private Set<Access> recordedReads = Collections.emptySet();

  private ReadRecorder() {}

  @Override
  public void startRecordingReads() {
    Runtime.startRecordingReads();
  }

  @Override
  public void stopRecordingReads() {
    Set<Access> reads = Runtime.stopRecordingReads();
    recordedReads = reads == null ? Collections.emptySet() : reads;
  }

  /**
   * @return the fields read by the last recorded invocation, empty before any
   */
  public Set<Access> getRecordedReads() {
    return recordedReads;
  }
}
