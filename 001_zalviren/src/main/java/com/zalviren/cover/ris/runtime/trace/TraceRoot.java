package com.zalviren.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.RuntimeConfig;
import com.zalviren.cover.ris.runtime.text.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Manages the root directory for storing traces (i.e. recordings).
 * <p>
 * This can contain multiple {@link RecordingDirectory} each with a unique folder (inside the trace root). There is also
 * a configuration file in the trace root which stores certain settings for the traces within this trace root, such as
 * the trace limit and the selected trace.
 */
public class TraceRoot {
  /**
   * Every field is zero-padded and ordered from year down to milliseconds, so trace folder names
   * sort as text in the same order as their creation times.
   */
  private static final DateTimeFormatter timestampFormatter =
      DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss.SSS");

  private final Path root;
  private Properties settings;

  public TraceRoot() throws IOException {
    this(RuntimeConfig.DEFAULT_REC_DIR);
  }

  /**
   * Settings are read once, here. If the file is missing, the settings stay empty and defaults
   * apply. Later edits to the file on disk are not seen by this instance.
   */
  public TraceRoot(Path root) throws IOException {
    this.root = root;
    settings = new Properties();
    Path settingsPath = getSettingsPath();
    if (Files.exists(settingsPath)) {
      try (InputStream input = Files.newInputStream(settingsPath)) {
        settings.load(input);
      }
    }
  }

  public final Path getRoot() {
    return this.root;
  }
  
  /**
   * Falls back to 512 when trace.limit is absent or below 1. A non-numeric value throws
   * NumberFormatException.
   */
  public final int getTraceLimit() {
    int traceLimit;
    if (settings.containsKey("trace.limit")) {
      traceLimit = Integer.parseInt(settings.getProperty("trace.limit"));
      if (traceLimit <= 0) {
        Logger2.debug("The %s setting in %s cannot be less than 1",
            "trace.limit",
            "settings.properties");
        traceLimit = 512;
      }
    } else {
      traceLimit = 512;
    }
    return traceLimit;
  }

  private Path getSettingsPath() {
    return this.root.resolve("settings.properties");
  }

  /**
   * Checks for a trace directory selected from this trace root path.
   * Returns false if:
   * <ul>
   * <li> - there is no settings file located in the path
   * <li> - there is no selected trace path located in the path
   * </ul>
   * @param path to the root directory for all traces
   * @return true if a valid trace was found in the specified path
   */
  public static boolean isValidTrace(Path path) throws IOException {
    // An unreadable settings file throws IOException from here instead of returning false.
    TraceRoot traceRoot = new TraceRoot(path);
    try {
      traceRoot.getSelectedTracePath();
    } catch (FileNotFoundException e) {
      Logger2.trace("Could not find a selected trace from path '%s': %s", path, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * The directory is created before pruning, so the new trace counts towards the limit. Only after
   * that is it recorded as selected.trace and saved. The pid suffix keeps two processes that start
   * in the same millisecond from sharing a folder on Linux.
   */
  public final RecordingDirectory createTrace() throws IOException {
    String name =
        LocalDateTime.now().format(timestampFormatter) + pidSuffix();
    // This also creates the trace root if it is missing. It does not fail if the folder already
    // exists.
    Path path = Files.createDirectories(root.resolve(name));

    pruneOldTraces();

    Path fileName = path.getFileName();
    assert null != fileName : "Expected non-null path";
    settings.setProperty("selected.trace", fileName.toString());
    saveSettings();

    return new RecordingDirectory(path);
  }

  private void pruneOldTraces() throws IOException {
    List<RecordingDirectory> traces = listTraces();
    // Traces are removed from the front of listTraces' order. For example, 515 traces with a limit
    // of 512 deletes the first 3.
    int toRemove = traces.size() - getTraceLimit();
    if (0 < toRemove) {
      for (int i = 0; i < toRemove; ++i) {
        RecordingDirectory trace = traces.get(i);
        try (Stream<Path> tree = Files.walk(trace.getRoot())) {
          // Reverse path order visits children before their parent, so each directory is empty by
          // the time it is deleted. A failed delete is logged and the walk continues.
          tree.sorted(Comparator.reverseOrder())
              .forEach(
                  path -> {
                    try {
                      Files.delete(path);
                    } catch (IOException exception) {
                      Logger2.debug("Unable to delete trace directory file: %s", path);
                      Logger2.debug(exception);
                    }
                  });
        }
      }
    }
  }

  /*
   * On Linux systems, returns ".pid" followed by a string consisting of the ASCII digits that represent the process ID.
   */
  private static String pidSuffix() {
    try {
      // On Linux /proc/self links to /proc/<pid>, so the canonical file name is the process ID.
      // Where it does not exist the suffix is empty.
      File procSelf = new File("/proc/self");
      return procSelf.exists() ? ".pid" + procSelf.getCanonicalFile().getName() : "";
    } catch (IOException e) {
      return "";
    }
  }

  public final RecordingDirectory openSelectedTrace() throws FileNotFoundException {
    return new RecordingDirectory(getSelectedTracePath());
  }

  /**
   * Checks for a selected trace directory from this trace root path. Throws exceptions if:
   * <ul>
   * <li> - the root directory doesn't exist. You need to run the agent for logs to be recorded.
   * <li> - there is no settings file located in the path. The settings file is required.
   * <li> - there is no selected trace path located in the path. You may need to set the selected trace path.
   * <li> - the selected trace path doesn't exist. Most likely, it was deleted.
   * <li> - the selected trace path is not a directory
   * </ul>
   */
  private Path getSelectedTracePath() throws FileNotFoundException {
    // The checks run from the outermost to the innermost item, so the message names the first
    // missing piece.
    if (!Files.exists(root)) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the specified trace root directory '%s'. Please ensure the Diffblue cover agent has been run with your program before continuing.",
              root));
    }
    if (!Files.exists(getSettingsPath())) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the settings file which is required at path '%s'. Please ensure the Diffblue cover agent has been run with your program before continuing.",
              getSettingsPath()));
    }

    // The property comes from the settings loaded at construction, even though the file's
    // existence was just checked on disk.
    String selectedTrace = settings.getProperty("selected.trace");
    if (selectedTrace == null) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the '%s' property which is required in settings file '%s'. Please ensure the Diffblue cover agent has been run with your program before continuing.",
              "selected.trace",
              getSettingsPath()));
    }
    return resolveTraceDirectory(selectedTrace);
  }

  private Path resolveTraceDirectory(String traceDirectoryName) throws FileNotFoundException {
    // Per Path.resolve, an absolute selected.trace value replaces the root instead of being
    // appended to it.
    Path traceDirectory = root.resolve(traceDirectoryName);
    if (!Files.exists(traceDirectory)) {
      throw new FileNotFoundException(
          "Could not locate the specified trace directory: " + traceDirectoryName);
    }
    if (!Files.isDirectory(traceDirectory)) {
      throw new FileNotFoundException(
          "The specified trace directory is not a directory as expected: "
              + traceDirectoryName);
    }
    return traceDirectory;
  }

  /**
   * Returns an empty list when the root is missing or cannot be listed. Only subdirectories count,
   * so settings.properties is never listed as a trace.
   */
  public final List<RecordingDirectory> listTraces() {
    if (!Files.exists(root)) {
      return Collections.emptyList();
    }
    File[] files = root.toFile().listFiles();
    if (files == null) {
      return Collections.emptyList();
    }
    return Arrays.stream(files)
        .filter(File::isDirectory)
        .map(File::toPath)
        .map(RecordingDirectory::new)
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * Rewrites the whole file with every property held in memory.
   */
  private void saveSettings() throws IOException {
    Path settingsPath = getSettingsPath();
    try (OutputStream output = Files.newOutputStream(settingsPath)) {
      settings.store(output, null);
    }
  }
}
