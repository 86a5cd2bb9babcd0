/*
 * Detects the build system an IntelliJ project uses and its version, and stores both as facts.
 * detect chooses GRADLE when linked Gradle project settings exist, else MAVEN when Maven manages
 * the project, else UNKNOWN. For Maven the version comes from the Maven distribution. For Gradle,
 * each linked project's settings go through detectGradleVersion, which reads the bundled Gradle's
 * build receipt, a local installation or the wrapper properties file. All IDE lookups run as read
 * actions through readRunner. The version is parsed loosely as a semantic version, with a failure
 * stored as an error, and a progress message names the system and the version.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.BuildEnvironmentDetectedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nullable;

import org.gradle.util.internal.DefaultGradleVersion;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.jetbrains.idea.maven.server.MavenDistribution;
import org.jetbrains.plugins.gradle.service.GradleInstallationManager;
import org.jetbrains.plugins.gradle.settings.DistributionType;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.util.GradleUtil;

/**
 * Detect the build system, and its version.
 */
public final class BuildEnvironmentDetector extends FactDetector {

  private final Project project;
  private final ProjectRunner readRunner;

  /**
   * Creates an instance associated to the given <code>project</code>.
   *
   * @param project the project
   * @param readRunner the project runner used to run certain actions.
   */
  public BuildEnvironmentDetector(Project project, ProjectRunner readRunner) {
    // Declares the three facts that detect writes on every call; the version fact may be written
    // as an error instead of a value.
    super(builder().provides(
        ConfigKeys.SELECTED_BUILD_SYSTEM_NAME,
        ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION,
        ConfigKeys.SELECTED_MODULE_IS_VALID));

    this.project = project;
    this.readRunner = readRunner;
  }

  /**
   * Returns the Gradle version text for one linked Gradle project. It returns null when the
   * distribution type is null or is not one of the three types handled below.
   */
  @Nullable
  @VisibleForTesting
  final String detectGradleVersion(GradleProjectSettings settings) {
    DistributionType distributionType = settings.getDistributionType();
    if (distributionType == null) {
      return null;
    }

    String gradleHome = settings.getGradleHome();

    // The version number itself is derived differently depending on the
    // distribution.
    String version = GradleInstallationManager.getGradleVersion(gradleHome);

    switch (distributionType) {
      // BUNDLED ignores the project's Gradle home and reads the version recorded beside the Gradle
      // classes this code is loaded with.
      case BUNDLED:
        return getBundledGradleVersion();

      case LOCAL:
        return version;

      // For the default wrapper, a version read from the Gradle home takes precedence; otherwise
      // the version is cut out of the wrapper's distribution URL path. Example: the path
      // /distributions/gradle-8.5-bin.zip gives gradle-8.5-bin.zip, then 8.5-bin.zip, and the last
      // dash at index 3 leaves 8.5.
      case DEFAULT_WRAPPED: {
        if (version != null) {
          return version;
        }

        String path = getDistributionPath(settings.getExternalProjectPath());
        if (path != null) {
          // The path of the distribution URL should look something like:
          // .../gradle-version-bin.zip
          // We extract only the version in the middle.
          String requestedDownloadName;
          // A path with no '/', or with no 'gradle-' after it, yields null.
          if ((requestedDownloadName = StringUtil.substringAfterLast(path, "/")) == null) {
            return null;
          }

          String requestedDownloadNameWithDash;
          if ((requestedDownloadNameWithDash =
              StringUtil.substringAfterLast(requestedDownloadName, "gradle-"))
              == null) {
            return null;
          }

          int indexOfLastDash;
          // No dash at all, or a dash in first position that would leave an empty version, yields
          // null.
          if ((indexOfLastDash = requestedDownloadNameWithDash.lastIndexOf('-')) <= 0) {
            return null;
          }

          // Strip anything after the last dash inclusive.
          return requestedDownloadNameWithDash.substring(0, indexOfLastDash);
        }
        return version;
      }
      default:
        return null;
    }
  }

  /**
   * Returns only the URI path of distributionUrl from the default wrapper properties file. A
   * missing file, an empty property, a read failure or a malformed URI all give null.
   */
  @Nullable
  @VisibleForTesting
  private static String getDistributionPath(@Nullable String externalProjectPath) {
    Path wrapperProperties;
    if ((wrapperProperties = GradleUtil.findDefaultWrapperPropertiesFile(externalProjectPath))
        == null) {
      return null;
    }

    try {
      try (InputStream inputStream = Files.newInputStream(wrapperProperties)) {
        Properties properties = new Properties();
        properties.load(inputStream);

        String url;
        if ((url = properties.getProperty("distributionUrl")) != null && !url.isEmpty()) {
          URI distributionUri = new URI(url);
          return distributionUri.getPath();
        }
      }
    } catch (URISyntaxException | IOException ignore) {
    }
    return null;
  }

  /**
   * Loads build-receipt.properties through the class loader of the Gradle classes and returns its
   * versionNumber entry. It returns null when the resource is absent or cannot be read.
   */
  @Nullable
  private static String getBundledGradleVersion() {
    URL url;
    if ((url = DefaultGradleVersion.class.getResource("/org/gradle/build-receipt.properties"))
        == null) {
      return null;
    }
    try {
      // Caching is turned off so that the stream does not come from a cached connection.
      URLConnection urlConnection;
      (urlConnection = url.openConnection()).setUseCaches(false);
      try (InputStream inputStream = urlConnection.getInputStream()) {
        Properties properties = new Properties();
        properties.load(inputStream);
        return properties.get("versionNumber").toString();
      }
    } catch (IOException ignore) {
      return null;
    }
  }

  @Override
  protected final void detect(FactStore facts, ProgressListener listener) {

    // Gradle takes precedence: a project that has both linked Gradle settings and Maven projects
    // counts as GRADLE.
    BuildSystem buildSystem =
        readRunner.readAction(() -> {
          if (!GradleSettings.getInstance(project).getLinkedProjectsSettings().isEmpty()) {
            return BuildSystem.GRADLE;
          } else if (MavenProjectsManager.getInstance(project).isMavenizedProject()) {
            return BuildSystem.MAVEN;
          }

          return BuildSystem.UNKNOWN;
        });

    ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.setValue(facts, buildSystem);

    // Retrieve version
    String version =
        readRunner.readAction(() -> {
          if (buildSystem.equals(BuildSystem.MAVEN)) {

            MavenDistribution mavenDistribution;
            if ((mavenDistribution = MavenDistribution.fromSettings(project))
                != null) {
              return mavenDistribution.getVersion();
            }
          } else if (buildSystem.equals(BuildSystem.GRADLE)) {

            // With several linked Gradle projects, the found versions are sorted as strings and
            // the first is kept, so 7.6 and 8.0 give 7.6. Projects without a version are dropped,
            // and if none has one the result is null.
            return GradleSettings.getInstance(project)
                .getLinkedProjectsSettings()
                    .stream()
                    .map(this::detectGradleVersion)
                    .filter(Objects::nonNull)
                    .sorted()
                    .distinct()
                    .findFirst()
                    .orElse(null);
          }
          return null;
        });

    // A null version, or one that LOOSE parsing rejects, is caught and stored as a not-detected
    // error.
    try {
      ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION.setValue(facts, new Semver(version,
                                                                       Semver.SemverType.LOOSE));
    } catch (SemverException | NullPointerException exception) {
      ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION.setError(facts,
                                                     new BaseException(new FactNotDetectedMessage()));
    }

    ConfigKeys.SELECTED_MODULE_IS_VALID.setValue(facts, Boolean.TRUE);

    // The version is read back from the fact store. When that fact holds an error, the text is the
    // build system alone; otherwise it is the build system, a space and the version.
    listener.onProgressEnd(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME,
                           new BuildEnvironmentDetectedMessage(buildSystem.toString()
                                                               + ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION
                                                                   .getValue(facts)
                                                                   .map(semver -> " " + semver)
                                                                   .orElse("")));
  }
}
