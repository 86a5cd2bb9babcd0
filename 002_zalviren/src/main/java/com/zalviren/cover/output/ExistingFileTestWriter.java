package com.zalviren.cover.output;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.InsertTestMessage;
import com.zalviren.cover.message.environment.OverwriteTestMessage;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.github.difflib.patch.PatchFailedException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Writes out a test file.
 *
 * If the target path is one of the existing tests, or the behaviour is MERGE, the test is
 * inserted into the file at the given path. Otherwise the file at the given path is overwritten.
 * Nothing is written if the behaviour is NOOP.
 */
public class ExistingFileTestWriter implements TestWriter {

  /**
   * Logger for the warning about a merged test whose target file is missing.
   */
  private final Logger logger = LogConfig.getLoggerFor(ExistingFileTestWriter.class);

  private final ExistingFileBehavior existingFileBehavior;

  public ExistingFileTestWriter(ExistingFileBehavior existingFileBehavior) {
    this.existingFileBehavior = existingFileBehavior;
  }

  @Override
  public final void write(
      Set<Path> existingTests,
      TestCode testCode,
      Path targetPath,
      boolean isMergedTest) {

    // NOOP returns before any path or file check, so nothing on disk is read or written.
    if (existingFileBehavior == ExistingFileBehavior.NOOP) {
      return;
    }

    // A path already listed as an existing test is always inserted into, whatever the behaviour;
    // MERGE also inserts into paths not in the list.
    if (existingTests.contains(targetPath) ||
        existingFileBehavior == ExistingFileBehavior.MERGE) {
      try {
        GeneratorUtils.applyToFile(targetPath, testCode);
      } catch (IOException | PatchFailedException e) {
        // Read and patch failures are rethrown unchecked, with the target path attached to the
        // message.
        throw new BaseException(new InsertTestMessage(targetPath, e));
      }
    } else {
      // This check must run before the overwrite, because the overwrite leaves a file at the path.
      // A missing file only logs a warning; the test is still written.
      if (!targetPath.toFile().exists() && isMergedTest) {
        logger.warn(Messages2.fileNotFoundWarning, targetPath);
      }
      try {
        GeneratorUtils.overwriteFile(targetPath, testCode);
      } catch (IOException | PatchFailedException e) {
        throw new BaseException(new OverwriteTestMessage(targetPath, e));
      }
    }
  }
}
