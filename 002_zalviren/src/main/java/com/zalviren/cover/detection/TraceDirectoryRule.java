/*
 * Decides whether tracing is enabled and which directory holds the traces, and writes both into
 * the fact store. detect either records that no directory was supplied or calls
 * resolveTraceDirectory. That method picks one of three sources: the default TraceRoot location,
 * the root of an existing trace at the given path, or the given path as a plain directory. Each
 * source must already exist as a directory, and any IOException is wrapped in a BaseException,
 * which detect turns into an error on the directory fact. The enable flag is true exactly when the
 * directory fact gets a value.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ENABLE_TRACE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_TRACE_DIRECTORY;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_WORKING_DIRECTORY;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.files.FileDiagnostics;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.RisDetectorMessage;
import com.zalviren.cover.message.environment.TraceDirectoryMessage;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;

public class TraceDirectoryRule extends FactDetector {

  private static final Logger LOG =
      LogConfig.getLoggerFor(TraceDirectoryRule.class);

  /**
   * Together with traceDirectory this picks the path through detect: a false flag with an empty
   * path skips tracing, while a true flag with an empty path uses the default TraceRoot location.
   */
  private final boolean userSupplied;
  private final Optional<Path> traceDirectory;

  public TraceDirectoryRule(boolean userSupplied,
                            Optional<Path> traceDirectory) {
    super(builder()
      .providesValue(SPECIFIED_WORKING_DIRECTORY)
      .provides(SPECIFIED_ENABLE_TRACE, SPECIFIED_TRACE_DIRECTORY));
    this.userSupplied = userSupplied;
    this.traceDirectory = traceDirectory;
  }

  private Path resolveTraceDirectory(FactStore facts,
                                     ProgressListener progressListener) {
    // An empty path reaches here only when userSupplied is true, because detect returns earlier
    // otherwise.
    if (!traceDirectory.isPresent()) {
      try {
        TraceRoot repository = new TraceRoot();
        Path rootDirectory = repository.getRoot();
        ensureDirectoryExists(rootDirectory);
        progressListener.onProgressStart(SPECIFIED_TRACE_DIRECTORY,
          new RisDetectorMessage(true, true, rootDirectory));
        return rootDirectory;
      } catch (IOException ioe) {
        throw new BaseException(
          new TraceDirectoryMessage(false, false, ioe));
      }
    }

    // The get() relies on the working directory fact holding a value; FileDiagnostics.resolvePath
    // combines it with the supplied path.
    Path path = FileDiagnostics.resolvePath(
      SPECIFIED_WORKING_DIRECTORY.getValue(facts).get(),
      traceDirectory.get());

    try {
      // When isValidTrace returns false, control falls through to the plain-directory branch
      // below; the three TraceDirectoryMessage flag pairs tell the failing branch apart.
      if (TraceRoot.isValidTrace(path)) {
        // A non-empty repository is used through its root directory:
        TraceRoot repository = new TraceRoot(path);
        ensureDirectoryExists(repository.getRoot());
        progressListener.onProgressStart(SPECIFIED_TRACE_DIRECTORY,
            new RisDetectorMessage(false, true, repository.getRoot()));
        return repository.getRoot();
      }
    } catch (IOException ioe) {
      throw new BaseException(new TraceDirectoryMessage(true, true, ioe));
    }

    try {
      // If this is just a regular directory, keep it as it is:
      ensureDirectoryExists(path);
      progressListener.onProgressStart(SPECIFIED_TRACE_DIRECTORY,
        new RisDetectorMessage(false, false, path));
      return path;
    } catch (IOException ioe) {
      throw new BaseException(new TraceDirectoryMessage(true, false, ioe));
    }
  }

  /**
   * FileNotFoundException is an IOException, so a missing path, or a path that is a regular file,
   * reaches the callers' catch blocks and becomes a BaseException.
   */
  private static void ensureDirectoryExists(Path path)
      throws IOException {
    if (!Files.isDirectory(path)) {
      throw new FileNotFoundException("directory "
          + path + " does not exist");
    }
  }

  @Override
  public final void detect(FactStore facts, ProgressListener progressListener) {
    if (!userSupplied && !traceDirectory.isPresent()) {
      // Don't try and allocate traces if not supplied by the caller:
      SPECIFIED_TRACE_DIRECTORY.setError(facts, new BaseException(
        new FactNotUserSuppliedMessage()));
      SPECIFIED_ENABLE_TRACE.setValue(facts, false);
      return;
    }
    try {
      // Resolve the trace directory:
      Path traceDirectoryPath = resolveTraceDirectory(
        facts, progressListener);

      SPECIFIED_TRACE_DIRECTORY.setValue(facts, traceDirectoryPath);
      SPECIFIED_ENABLE_TRACE.setValue(facts, true);
    } catch (BaseException baseException) {
      SPECIFIED_TRACE_DIRECTORY.setError(facts, baseException);
      SPECIFIED_ENABLE_TRACE.setValue(facts, false);
    }
  }

}
