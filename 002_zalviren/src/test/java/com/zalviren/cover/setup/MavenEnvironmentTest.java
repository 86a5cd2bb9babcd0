package com.zalviren.cover.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.HostProject;
import com.intellij.host.PluginHost;
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker;
import com.vdurmont.semver4j.Semver;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.dependency.maven.MavenBuildTool;
import com.zalviren.intellij.plugin.refactor.RefactorController;
import com.zalviren.intellij.plugin.setup.BuildEnvironmentDetector;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A small Maven project opened in the host: the plug-in detects its build system, Maven builds its
 * class path, and the environment fix adds the JUnit its tests miss to its pom.xml, which Maven
 * then resolves. Maven runs offline against the local repository and quiet (the project's .mvn):
 * what a run prints is logged through the hidden message templates (dependency.i18n.Messages),
 * which stop it with their own error.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class MavenEnvironmentTest {
  private static final Duration MAVEN_TIMEOUT = Duration.ofMinutes(3);

  /** The project: a pom.xml with the given dependencies, a JUnit 4 test, Maven's options. */
  private static Path project(Path dir, String dependencies) throws Exception {
    Path project = Files.createDirectories(dir.resolve("calc"));
    Files.writeString(project.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
        + "  <modelVersion>4.0.0</modelVersion>\n"
        + "  <groupId>com.example</groupId>\n  <artifactId>calc</artifactId>\n  <version>1.0</version>\n"
        + "  <properties>\n    <maven.compiler.release>17</maven.compiler.release>\n"
        + "    <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n  </properties>\n"
        + "  <dependencies>\n" + dependencies + "  </dependencies>\n"
        + "  <build><plugins>\n"
        + "    <plugin><artifactId>maven-resources-plugin</artifactId><version>3.3.1</version></plugin>\n"
        + "    <plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>\n"
        + "    <plugin><artifactId>maven-surefire-plugin</artifactId><version>3.5.2</version></plugin>\n"
        + "  </plugins></build>\n</project>\n");
    Path test = Files.createDirectories(project.resolve("src/test/java/com/example"));
    Files.writeString(test.resolve("CalcTest.java"), "package com.example;\n"
        + "public class CalcTest {\n  @org.junit.Test\n  public void adds() {\n"
        + "    org.junit.Assert.assertEquals(4, 2 + 2);\n  }\n}\n");
    Path mvn = Files.createDirectories(project.resolve(".mvn"));
    Files.writeString(mvn.resolve("maven.config"), "-o\n-q\n");
    // Maven's console otherwise writes a colour reset as it ends, even when quiet
    Files.writeString(mvn.resolve("jvm.config"), "-Djansi.noreset=true\n");
    return project;
  }

  private static MavenBuildTool maven(Path project) {
    return new MavenBuildTool(project, Map.of(), true,
        Path.of(System.getProperty("user.home"), ".m2", "settings.xml"),
        Optional.empty(), Optional.empty(), Optional.empty());
  }

  private static HostProject open(Path dir, Path project) throws Exception {
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")),
        MavenEnvironmentTest.class.getClassLoader());
    return host.openProject(project, List.of());
  }

  @Test
  void theBuildSystemAndTheClassPathOfAMavenProjectAreDetected(@TempDir Path dir) throws Exception {
    Path project = project(dir, "    <dependency><groupId>junit</groupId><artifactId>junit</artifactId>"
        + "<version>4.13.2</version><scope>test</scope></dependency>\n");
    HostProject opened = open(dir, project);
    SetupPipeline<Configuration> pipeline = new SetupBuilder<Configuration>(SetupListener.NO_OP,
        SetupBuilder::createConfiguration, store -> Map.of())
        .addStep(new BuildEnvironmentDetector(opened, new ProjectRunner(opened)))
        .build();

    pipeline.run();

    assertEquals(BuildSystem.MAVEN,
        ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(pipeline.getContext()).get());
    assertEquals(List.of("junit-4.13.2.jar", "hamcrest-core-1.3.jar"), maven(project).getClasspath()
        .stream().map(entry -> entry.getFileName().toString()).collect(Collectors.toList()));
  }

  @Test
  void theEnvironmentFixAddsTheMissingJUnitAndMavenThenResolvesIt(@TempDir Path dir) throws Exception {
    Path project = project(dir, "");
    HostProject opened = open(dir, project);
    new RefactorController(opened, opened.getModule(), null).refactor(List.of(
        new MissingDependencyMessage(false).withDependency("JUnit", "junit", "junit",
            new Semver("4.13.2"), DependencyScope.TEST)));

    assertTrue(Files.readString(project.resolve("pom.xml")).contains(
        "<groupId>junit</groupId>\n      <artifactId>junit</artifactId>\n"
            + "      <version>4.13.2</version>\n      <scope>test</scope>"));
    assertEquals(1, ExternalSystemProjectTracker.getInstance(opened).getRefreshCount());
    // the project's test compiles against it (tests skipped: the local repository has no
    // Surefire provider for JUnit 4)
    assertTrue(maven(project).resolve(MAVEN_TIMEOUT, Map.of("skipTests", "true"), null).isSuccess());
  }
}
