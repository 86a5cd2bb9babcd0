package com.zalviren.cover.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.checks.JavaVersionCheck;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.DependencyVersionDetector;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.detection.JunitFrameworkDetector;
import com.zalviren.cover.detection.JunitJupiterDetector;
import com.zalviren.cover.detection.MockitoVersionDetector;
import com.zalviren.cover.detection.SpecifiedOptionsFacts;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.recommendation.MockitoRecommendation;
import com.zalviren.dependency.build.BuildSystem;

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
 * the detectors, checks and recommendations the plug-in registers, run by {@link SetupPipeline}.
 */
class EnvironmentChecksTest {

  /**
   * Plays the IDE's part: the module's class path, build system and JDK, which the plug-in's
   * ClasspathDetector, BuildEnvironmentDetector and JavaVersionDetector read from the IDE.
   */
  private static final class ModuleFacts extends FactDetector {
    private final Classpath classpath;

    ModuleFacts(Classpath classpath) {
      super(builder().provides(CommonsFacts.SELECTED_CLASSPATH,
          ConfigKeys.SELECTED_BUILD_SYSTEM_NAME, ConfigKeys.DETECTED_JAVA_VERSION));
      this.classpath = classpath;
    }

    @Override
    protected void detect(FactStore store, ProgressListener listener) {
      CommonsFacts.SELECTED_CLASSPATH.setValue(store, classpath);
      ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.setValue(store, BuildSystem.MAVEN);
      ConfigKeys.DETECTED_JAVA_VERSION.setValue(store, JavaVersion.parse("17"));
    }
  }

  /** The steps as TestGenerationPipeline registers them, with mocking enabled. */
  private static SetupPipeline<Object> pipeline(Path... classpath) {
    List<String> none = Collections.emptyList();
    List<FactDetector> detectors = List.of(
        new ModuleFacts(Classpath.buildClasspath().withEntries(classpath)),
        new SpecifiedOptionsFacts(none, true, false, 1000, false, false, false, true, true, true,
            CommonsDefaults.PER_METHOD_TIMEOUTS, true, false, none, none, false, none, none, true,
            none, false, false, false, false, false, false, false, false),
        new JunitFrameworkDetector(),
        new JunitJupiterDetector(),
        new DependencyVersionDetector(),
        new MockitoVersionDetector());
    return new SetupPipeline<>(detectors, List.of(new JavaVersionCheck()),
        List.of(new MockitoRecommendation()), SetupListener.NO_OP,
        store -> Optional.of(new Object()), store -> Map.of());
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
    SetupPipeline<Object> pipeline = pipeline(jarOf(junit.runner.Version.class),
        jarOf(org.hamcrest.CoreMatchers.class), jarOf(org.junit.jupiter.api.Test.class),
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
    assertEquals(SetupPipeline.Status2.SUCCESS, pipeline.getStatus());
  }

  @Test
  void missingMockitoWithMockingEnabledFailsTheChecks() throws Exception {
    SetupPipeline<Object> pipeline = pipeline(jarOf(junit.runner.Version.class));

    pipeline.run();

    assertTrue(pipeline.getFailures().get(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
        instanceof MissingDependencyMessage);
    assertTrue(pipeline.getWarnings().isEmpty());
    assertEquals(SetupPipeline.Status2.FAILURE, pipeline.getStatus());
  }
}
