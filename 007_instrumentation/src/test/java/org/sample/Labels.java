package org.sample;

/** User code of another package for the value recording of ReadWriteRecordingTest. */
public class Labels {
  public static String label() {
    return "outside";
  }
}
