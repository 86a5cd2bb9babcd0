/*
 * Runs one Gradle task synchronously, with extra build-script content appended, and returns the
 * task's standard output as text. The temporary build files exist only for the duration of that
 * single build.
 */
package com.zalviren.dependency.gradletooling;

import com.zalviren.dependency.i18n.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.ProjectConnection;

public class GradleTaskRunner {

  public static String runGradleTask(ProjectConnection connection, String task, String content)
      throws IOException {
    // try-with-resources deletes the temporary files after the build, whether it succeeded or
    // threw.
    try (TempBuildFiles file = new TempBuildFiles(connection, content)) {
      // The files' arguments point Gradle at the temporary settings or build file instead of the
      // project's own.
      return runGradle(connection, task, file.arguments);
    }
  }

  private static String runGradle(ProjectConnection connection, String task, String... args)
      throws IOException {
    BuildLauncher build = connection.newBuild();
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
    try {
      build
          .addArguments(args)
          .setStandardOutput(outputStream)
          .setStandardError(errorStream)
          .forTasks(task)
          .run();
      return outputStream.toString(Charset.defaultCharset().name());
    } catch (Exception error) {
      throw new IOException(
          MessageFormat.format(
              Messages.gradle_task_failed,
              outputStream.toString(Charset.defaultCharset().name()),
              errorStream.toString(Charset.defaultCharset().name())),
          error);
    }
  }
}
