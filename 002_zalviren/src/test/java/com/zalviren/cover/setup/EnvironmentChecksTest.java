package com.zalviren.cover.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.checks.JavaVersionCheck;
import com.zalviren.cover.checks.MockCheck;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.detection.SpecifiedOptionsFacts;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.intellij.plugin.setup.SpecifiedFactDefaults;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The environment checks of a generation run find the test libraries on the project's class path:
 * the detectors, checks and recommendations the plug-in registers on {@link SetupBuilder}, run by
 * {@link SetupPipeline}.
 */
class EnvironmentChecksTest {

  /**
   * Plays the IDE's part: the module's class path, build system, JDK and directory, which the
   * plug-in's ClasspathDetector, BuildEnvironmentDetector, JavaVersionDetector and
   * WorkingDirectoryDetector read from the IDE.
   */
  private static final class ModuleFacts extends FactDetector {
    private final Classpath classpath;
    private final Path directory;

    ModuleFacts(Classpath classpath, Path directory) {
      super(builder().provides(CommonsFacts.SELECTED_CLASSPATH,
          ConfigKeys.SELECTED_BUILD_SYSTEM_NAME, ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION,
          ConfigKeys.SELECTED_MODULE_IS_VALID, ConfigKeys.DETECTED_JAVA_VERSION,
          CommonsFacts.SPECIFIED_WORKING_DIRECTORY));
      this.classpath = classpath;
      this.directory = directory;
    }

    @Override
    protected void detect(FactStore store, ProgressListener listener) {
      CommonsFacts.SELECTED_CLASSPATH.setValue(store, classpath);
      ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.setValue(store, BuildSystem.MAVEN);
      ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION.setValue(store, new Semver("3.9.6"));
      ConfigKeys.SELECTED_MODULE_IS_VALID.setValue(store, true);
      ConfigKeys.DETECTED_JAVA_VERSION.setValue(store, JavaVersion.parse("17"));
      CommonsFacts.SPECIFIED_WORKING_DIRECTORY.setValue(store, directory);
    }
  }

  /**
   * The steps as TestGenerationPipeline registers them on its SetupBuilder (default, class-path
   * and specified settings steps, then its own), with mocking enabled and the IDE's steps played
   * by {@link ModuleFacts}.
   */
  private static SetupPipeline<Configuration> pipeline(Path directory, Path... classpath) {
    List<String> none = Collections.emptyList();
    SetupBuilder<Configuration> builder = new SetupBuilder<>(SetupListener.NO_OP,
        SetupBuilder::createConfiguration, store -> Map.of());
    builder.withDefaultSteps();
    builder.withAlternateSteps();
    return builder
        .withSpecifiedSettings("${CLASS_NAME}Test", "test${METHOD_NAME}", Optional.of("junit-5"),
            directory.resolve("src/test/java"), ExistingFileBehavior.NOOP)
        .addStep(new ModuleFacts(Classpath.buildClasspath().withEntries(classpath), directory))
        .addStep(new SpecifiedFactDefaults())
        .addValidator(new JavaVersionCheck())
        .addStep(new SpecifiedOptionsFacts(none, true, false, 1000, false, false, false, true,
            true, true, CommonsDefaults.PER_METHOD_TIMEOUTS, true, false, none, none, false, none,
            none, true, none, false, false, false, false, false, false, false, false))
        .addValidator(new MockCheck())
        .build();
  }

  private static Path jarOf(Class<?> type) throws URISyntaxException {
    return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  /** A Mockito jar of the project: its Mockito class and the version in its manifest. */
  private static Path mockitoJar(Path dir, String version) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    Path jar = dir.resolve("mockito-core-" + version + ".jar");
    try (OutputStream out = Files.newOutputStream(jar);
        JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      jarOut.putNextEntry(new JarEntry("org/mockito/Mockito.class"));
      jarOut.closeEntry();
    }
    return jar;
  }

  @Test
  void findsTheTestLibraryVersionsOnTheClassPath(@TempDir Path dir) throws Exception {
    SetupPipeline<Configuration> pipeline = pipeline(dir, jarOf(junit.runner.Version.class),
        jarOf(org.hamcrest.CoreMatchers.class), jarOf(org.junit.jupiter.api.Test.class),
        jarOf(Class.forName("org.junit.jupiter.engine.JupiterTestEngine")),
        mockitoJar(dir, "4.11.0"));

    pipeline.run();

    FactStore facts = pipeline.getContext();
    assertEquals("4.13.2", ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.getValue(facts).get()
        .getVersion().toString());
    assertEquals(org.junit.jupiter.api.Test.class.getPackage().getImplementationVersion(),
        ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(facts).get()
            .getVersion().toString());
    assertEquals("1.3", ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1.getValue(facts).get()
        .getVersion().toString());
    assertTrue(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2.getError(facts).isPresent());
    assertEquals("4.11.0",
        CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(facts).get().getVersion().toString());
    assertEquals(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5,
        CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get());
    assertTrue(pipeline.getFailures().isEmpty(), pipeline.getFailures().toString());
  }

  @Test
  void missingMockitoWithMockingEnabledFailsTheChecks(@TempDir Path dir) throws Exception {
    SetupPipeline<Configuration> pipeline = pipeline(dir, jarOf(junit.runner.Version.class));

    pipeline.run();

    assertTrue(pipeline.getFailures().get(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
        instanceof MissingDependencyMessage);
    assertFalse(pipeline.getWarnings().containsKey(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK));
    assertEquals(SetupPipeline.Status2.FAILURE, pipeline.getStatus());
  }
}
