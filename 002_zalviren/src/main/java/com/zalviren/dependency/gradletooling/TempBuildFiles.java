/*
 * Builds temporary Gradle build and settings files in a project directory and the command-line
 * arguments that make Gradle use them. The GradleProject model fetched from the connection
 * supplies the build script and project directory.
 */
package com.zalviren.dependency.gradletooling;

import static java.nio.file.Files.copy;
import static java.nio.file.Files.deleteIfExists;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.write;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.model.GradleProject;

/**
 * Temporary build files for a project.
 *
 * <p>The project's build script is copied to __diffblue_build.gradle with the given content
 * appended. If the project has a settings.gradle, it is copied to __diffblue_settings.gradle
 * with the root build file name set to the temporary build script. The temporary files are
 * deleted on close.
 */
final class TempBuildFiles implements AutoCloseable {
  /**
   * Begins and ends with a line separator, so the assignment stands on its own line after the
   * copied settings content.
   */
  private static final String rootBuildScript =
      new StringBuilder()
          .append(System.lineSeparator())
          .append("rootProject.buildFileName = '__diffblue_build.gradle")
          .append("'")
          .append(System.lineSeparator())
          .toString();

  private final Path buildFile;
  private final Path settingsFile;
  final String[] arguments;

  TempBuildFiles(ProjectConnection connection, String content) throws IOException {
    final GradleProject project = connection.getModel(GradleProject.class);
    // The build script is copied only when it exists, and the write below uses CREATE. A project
    // with no script therefore gets a temporary script holding just the content.
    final Path path = project.getBuildScript().getSourceFile().toPath();
    final Path projectDir = project.getProjectDirectory().toPath();
    final Path newBuild = projectDir.resolve("__diffblue_build.gradle");
    // A leading line separator keeps the appended content off the last line of the copied script.
    final byte[] bytes =
        (System.lineSeparator() + content).getBytes(Charset.defaultCharset());
    if (exists(path)) {
      copy(path, newBuild, StandardCopyOption.REPLACE_EXISTING);
    }
    write(newBuild, bytes, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    buildFile = newBuild;
    // Settings are looked for only in the project directory itself.
    Path settings = projectDir.resolve("settings.gradle");
    Path settingsPath = exists(settings) ? settings : null;
    Path newSettingsPath;
    if (settingsPath == null) {
      newSettingsPath = null;
    } else {
      final Path settingsDir = project.getProjectDirectory().toPath();
      final Path newSettings = settingsDir.resolve("__diffblue_settings.gradle");
      Charset charset = Charset.defaultCharset();
      byte[] scriptBytes = rootBuildScript.getBytes(charset);
      copy(settingsPath, newSettings, StandardCopyOption.REPLACE_EXISTING);
      // APPEND without CREATE is enough here, because the copy above has just created the file.
      write(newSettings, scriptBytes, StandardOpenOption.APPEND);
      newSettingsPath = newSettings;
    }
    settingsFile = newSettingsPath;
    String argName;
    Path argPath;
    // With settings present, Gradle gets the temporary settings, which redirect the root build
    // file name. Without settings, the absolute path of the temporary build script is passed
    // directly with --build-file.
    if (settingsFile == null) {
      argName = "--build-file";
      argPath = buildFile;
    } else {
      argName = "--settings-file";
      argPath = settingsFile;
    }
    arguments =
        new String[]{
            argName, argPath.toAbsolutePath().toString()
        };
  }

  @Override
  public final void close() throws IOException {
    // deleteIfExists tolerates files that are already gone, and settingsFile is null when the
    // project had no settings file.
    if (settingsFile != null) {
      deleteIfExists(settingsFile);
    }
    if (buildFile != null) {
      deleteIfExists(buildFile);
    }
  }
}
