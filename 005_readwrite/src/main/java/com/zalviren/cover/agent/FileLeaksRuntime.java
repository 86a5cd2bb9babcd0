package com.zalviren.cover.agent;

import java.io.Closeable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The hooks that the file-leak instrumentation inserts into the JDK's file, zip and channel
 * classes. While a recording runs, it keeps the resources opened (where the recording filter
 * agrees, asked in the opening thread) and not closed since.
 */
@SuppressWarnings("unused") // the hooks are called from instrumented code
public final class FileLeaksRuntime {
  private static volatile BooleanSupplier recordingFilter = () -> true;
  private static volatile Set<Closeable> openResources;

  private FileLeaksRuntime() {}

  /** Loads this class, so that the hooks exist before any class is instrumented to call them. */
  public static void ensureLoaded() {}

  /**
   * Sets the filter asked, in the opening thread, whether an opened resource is recorded.
   *
   * @param filter The filter.
   */
  public static void setRecordingFilter(BooleanSupplier filter) {
    recordingFilter = filter;
  }

  /** Starts a new recording; resources opened before it are not tracked. */
  public static void startRecording() {
    openResources = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  /**
   * Stops the recording.
   *
   * @return The resources opened and not closed while it ran, or null if none was running.
   */
  public static Set<Closeable> stopRecording() {
    Set<Closeable> result = openResources;
    openResources = null;
    return result;
  }

  /**
   * A resource was opened.
   *
   * @param resource The resource.
   */
  public static void onFileOpen(Closeable resource) {
    Set<Closeable> resources = openResources;
    if (resources != null && recordingFilter.getAsBoolean()) {
      resources.add(resource);
    }
  }

  /**
   * A resource was closed.
   *
   * @param resource The resource.
   */
  public static void onFileClose(Closeable resource) {
    Set<Closeable> resources = openResources;
    if (resources != null) {
      resources.remove(resource);
    }
  }
}
