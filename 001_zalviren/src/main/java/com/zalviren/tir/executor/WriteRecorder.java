package com.zalviren.tir.executor;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.Runtime;

import java.util.Collections;
import java.util.Set;

/**
 * Records, through the read/write runtime, the fields an invocation writes. The writes of the last
 * recorded invocation stay available until the next one starts.
 */
public final class WriteRecorder implements MockitoBridge {

  /** One recorder for the whole process, as the read/write runtime is one. */
  public static final WriteRecorder INSTANCE = new WriteRecorder();

  private Set<Access> recordedWrites = Collections.emptySet();

  private WriteRecorder() {}

  @Override
  public void startRecordingWrites() {
    Runtime.startRecordingWrites();
  }

  @Override
  public void stopRecordingWrites() {
    Set<Access> writes = Runtime.stopRecordingWrites();
    recordedWrites = writes == null ? Collections.emptySet() : writes;
  }

  /**
   * @return the fields written by the last recorded invocation, empty before any
   */
  public Set<Access> getRecordedWrites() {
    return recordedWrites;
  }
}
