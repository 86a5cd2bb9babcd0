/*
 * Receives logback status events, keeps only those above INFO, and prints each distinct message
 * once to standard output. A problem raised by a FileAppender is rewritten into a short line that
 * names the file and, where the code can tell, why the file could not be written.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This listener prints warnings regarding Logback issues with a bit more context and graceful
 * handling, instead of dumping a Java exception from within Logback.
 */
public class UserFriendlyStatusListener implements StatusListener {
  private final Set<String> reportedMessages = new LinkedHashSet<>();

  @Override
  public void addStatusEvent(Status status) {
    if (status.getLevel() <= Status.INFO) {
      return;
    }
    String message = status.getOrigin() instanceof FileAppender
        ? describeFileProblem((FileAppender<?>) status.getOrigin())
        : status.toString();
    if (reportedMessages.add(message)) {
      System.out.println(message);
    }
  }

  private static String describeFileProblem(FileAppender<?> appender) {
    String file = appender.getFile();
    if (file == null) {
      return "Unable to configure log file.";
    }

    String message = "Unable to log to " + file;
    Path path;
    try {
      path = Paths.get(file);
    } catch (InvalidPathException e) {
      message += " (The path is invalid)";
      return message;
    }
    if (Files.isRegularFile(path) && !Files.isWritable(path)) {
      message += " (Existing file cannot be written)";
      return message;
    }

    // Made absolute first, so a relative name like app.log still has parent directories to climb.
    // The loop stops at the nearest existing directory: for /a/b/c.log with only /a present, it
    // checks /a.
    path = path.toAbsolutePath();
    do {
      path = path.getParent();
    } while (path != null && !Files.isDirectory(path));
    if (path == null) {
      message += " (Directory not found)";
      return message;
    }
    if (!Files.isWritable(path)) {
      message += " (Directory is not writable: " + path.toAbsolutePath() + ")";
      return message;
    }
    // No cause was found, so the message names only the file.
    return message;
  }
}
