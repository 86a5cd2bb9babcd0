/*
 * Declares the typed Fact keys that the setup code stores and reads; every name string starts with
 * SPECIFIED_, DETECTED_, RECOMMENDED_ or SELECTED_, and each public constant's string matches its
 * field name. A key held in a constant carries its value type as the generic parameter, so code
 * reading it gets that type back without a cast. Keys built in the static blocks are created and
 * then dropped, so any effect of building them lies in the Fact constructor. Static blocks and
 * field initializers run in textual order at class initialization, so keys are constructed in the
 * order they appear. Some keys also get a display label and a function that turns their value into
 * text.
 */
package com.zalviren.cover.setup;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.validation.TestFrameworkInfo;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys of the facts used while setting up a project.
 */
@SuppressWarnings("DiffblueComponentName")
public final class ConfigKeys {

  // Keys created without a field.
  static {
    // Each key here is constructed and its reference discarded, so nothing in this class can refer
    // to it again.
    new Fact<>("SPECIFIED_BUILD_SYSTEM_CONFIG_FILE", false);
    new Fact<>("SPECIFIED_BUILD_SYSTEM_PREFER_GRADLE", false);
    new Fact<>("SPECIFIED_BUILD_SYSTEM_PREFER_MAVEN", false);
    new Fact<>("SPECIFIED_CLASSPATH", false);
    new Fact<>("SPECIFIED_BUILD_PATH", false);
    new Fact<>("SPECIFIED_COMPLIANCE_LEVEL", false);
    new Fact<>("SPECIFIED_ENTRY_POINT_INCLUDE", false);
    new Fact<>("SPECIFIED_ENTRY_POINT_EXCLUDE", false);
    new Fact<>("SPECIFIED_ENTRY_POINT_EXCLUDE_EXTENDS", false);
    new Fact<>("SPECIFIED_EXISTING_COVERAGE_JACOCO_FILE", false);
  }

  /**
   * Keys built from only a name and a flag, like this one, get no display label or text formatter.
   */
  public static final Fact<Boolean> SPECIFIED_IGNORE_STYLE_CHECKS =
      new Fact<>("SPECIFIED_IGNORE_STYLE_CHECKS", false);

  static {
    new Fact<>("SPECIFIED_INCLUDE_DEPENDENT_MODULES", false);
    new Fact<>("DETECTED_JACOCO_PLUGIN_IS_USED", false);
  }

  /**
   * Holds a list of strings; SPECIFIED_MOCK_STATIC_CLASSES below has the same type, so passing one
   * key where the other is meant is not caught at compile time.
   */
  public static final Fact<List<String>> SPECIFIED_MOCK_CLASSES =
      new Fact<>("SPECIFIED_MOCK_CLASSES", false);

  public static final Fact<List<String>> SPECIFIED_MOCK_STATIC_CLASSES =
      new Fact<>("SPECIFIED_MOCK_STATIC_CLASSES", false);

  public static final Fact<Boolean> SPECIFIED_MOCKS_ENABLED =
      new Fact<>("SPECIFIED_MOCKS_ENABLED", false);

  static {
    new Fact<>("SPECIFIED_OPTIMIZE_RULES_FILE", false);
    new Fact<>("SPECIFIED_PATCH_DEPTH", false);
    new Fact<>("SPECIFIED_PATCH_FILE", false);
    new Fact<>("SPECIFIED_REFACTOR_ENABLED", false);
  }

  /**
   * Typed as a set, so one key can carry several JUnitVersion values at once, and a repeated
   * version is stored only once.
   */
  public static final Fact<Set<JUnitVersion>> SPECIFIED_TESTING_FRAMEWORK =
      new Fact<>("SPECIFIED_TESTING_FRAMEWORK", false);

  public static final Fact<Boolean> SPECIFIED_ENABLE_TEST_VALIDATION =
      new Fact<>("SPECIFIED_ENABLE_TEST_VALIDATION", false);

  static {
    new Fact<>("SPECIFIED_ENABLE_TEST_VERIFICATION", false);
  }

  public static final Fact<Boolean> SPECIFIED_SKIP_DUMMY_TEST =
      new Fact<>("SPECIFIED_SKIP_DUMMY_TEST", false);

  /**
   * The two Hamcrest keys share the Dependency type and differ only in their name string.
   */
  public static final Fact<Dependency> DETECTED_ASSERTION_FRAMEWORK_HAMCREST1 =
      new Fact<>("DETECTED_ASSERTION_FRAMEWORK_HAMCREST1", false);
  public static final Fact<Dependency> DETECTED_ASSERTION_FRAMEWORK_HAMCREST2 =
      new Fact<>("DETECTED_ASSERTION_FRAMEWORK_HAMCREST2", false);

  static {
    new Fact<>("DETECTED_BUILD_SYSTEM_GRADLE", false);
    new Fact<>("DETECTED_BUILD_SYSTEM_MAVEN", false);
  }

  public static final Fact<List<String>> DETECTED_ENVIRONMENT_CLASSPATH =
      new Fact<>("DETECTED_ENVIRONMENT_CLASSPATH", false);

  static {
    new Fact<>("SELECTED_EXISTING_COVERAGE_ENTRY_POINTS", false);
    // The formatter hands the value to %d, so it must be an integer type: 512 gives "512 MB",
    // while a non-integer value makes String.format throw IllegalFormatConversionException.
    new Fact<>("DETECTED_HEAP_SIZE_MB", "Max heap size",
        v -> String.format("%d MB", v), false);
  }

  public static final Fact<JavaVersion> DETECTED_JAVA_VERSION =
      new Fact<>("DETECTED_JAVA_VERSION", false);

  /**
   * Labelled keys take the name, a display label, a function from value to text and the flag, in
   * that order.
   */
  public static final Fact<Boolean> DETECTED_JDK_IS_PRESENT =
      new Fact<>("DETECTED_JDK_IS_PRESENT", "JDK presence",
          o -> {
            return "";
          }, false);

  public static final Fact<TestFrameworkInfo> DETECTED_JUNIT_JUPITER_LAUNCHER = new Fact<>(
      "DETECTED_JUNIT_JUPITER_LAUNCHER", false);

  static {
    new Fact<>("DETECTED_JUNIT_LAUNCHER", false);
  }

  public static final Fact<Boolean> DETECTED_JVM_IS_64_BIT =
      new Fact<>("DETECTED_JVM_IS_64_BIT", "64-bit JVM",
          o -> {
            return "";
          }, false);

  public static final Fact<Boolean> DETECTED_JAVA_CLASS_VERSION_IS_SUFFICIENT =
      new Fact<>("DETECTED_JAVA_CLASS_VERSION_IS_SUFFICIENT", "Class files",
          o -> {
            return "";
          }, false);

  public static final Fact<Boolean> DETECTED_MOCKITO_INITIALIZATION =
      new Fact<>("DETECTED_MOCKITO_INITIALIZATION", "Mockito initialization",
          o -> {
            return "";
          }, false);

  public static final Fact<Boolean> DETECTED_STATIC_MOCKING =
      new Fact<>("DETECTED_STATIC_MOCKING", "Static mocking support",
          o -> {
            return "";
          }, false);

  public static final Fact<Boolean> SELECTED_MODULE_IS_VALID =
      new Fact<>("SELECTED_MODULE_IS_VALID", false);

  /**
   * The DETECTED Spring keys store a Semver and display it through getValue.
   */
  public static final Fact<Semver> DETECTED_SPRING_CORE =
      new Fact<>("DETECTED_SPRING_CORE", "Spring Core", Semver::getValue, false);

  public static final Fact<Semver> DETECTED_SPRING_BOOT =
      new Fact<>("DETECTED_SPRING_BOOT", "Spring Boot", Semver::getValue, false);

  public static final Fact<Semver> DETECTED_SPRING_WEB =
      new Fact<>("DETECTED_SPRING_WEB", "Spring Web", Semver::getValue, false);

  public static final Fact<Semver> DETECTED_SPRING_SECURITY_WEB =
      new Fact<>("DETECTED_SPRING_SECURITY_WEB", "Spring Security Web",
          Semver::getValue, false);

  public static final Fact<Semver> DETECTED_SPRING_TEST =
      new Fact<>("DETECTED_SPRING_TEST", "Spring Test", Semver::getValue, false);

  public static final Fact<Semver> DETECTED_SPRING_BOOT_TEST =
      new Fact<>("DETECTED_SPRING_BOOT_TEST", "Spring Boot Test", Semver::getValue, false);

  /**
   * Unlike the DETECTED Spring keys, the RECOMMENDED ones hold a Dependency, pass true as the last
   * argument and display dependency.getVersion().toString(), so that version must be non-null
   * whenever the text is produced.
   */
  public static final Fact<Dependency> RECOMMENDED_SPRING_CORE =
      new Fact<>("RECOMMENDED_SPRING_CORE", "Spring Core", dependency -> dependency.getVersion().toString(), true);

  public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT =
      new Fact<>("RECOMMENDED_SPRING_BOOT", "Spring Boot", dependency -> dependency.getVersion().toString(), true);

  public static final Fact<Dependency> RECOMMENDED_SPRING_WEB =
      new Fact<>("RECOMMENDED_SPRING_WEB", "Spring Web", dependency -> dependency.getVersion().toString(), true);

  public static final Fact<Dependency> RECOMMENDED_SPRING_SECURITY_WEB =
      new Fact<>("RECOMMENDED_SPRING_SECURITY_WEB", "Spring Security Web",
          dependency -> dependency.getVersion().toString(), true);

  public static final Fact<Dependency> RECOMMENDED_SPRING_TEST =
      new Fact<>("RECOMMENDED_SPRING_TEST", "Spring Test",
          dependency -> dependency.getVersion().toString(), true);

  public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT_TEST =
      new Fact<>("RECOMMENDED_SPRING_BOOT_TEST", "Spring Boot Test",
          dependency -> dependency.getVersion().toString(), true);

  static {
    new Fact<>("DETECTED_SPRING_PROFILES", false);
    new Fact<>("DETECTED_SUREFIRE_VERSION", false);
  }

  public static final Fact<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT =
      new Fact<>("DETECTED_TESTING_FRAMEWORK_JUNIT", false);

  public static final Fact<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API =
      new Fact<>("DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API", false);

  public static final Fact<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE =
      new Fact<>("DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE",
          "Testing framework engine", dependency -> {
            return "";
          }, false);

  static {
    new Fact<>("DETECTED_TESTS_EXECUTE_WITH_JUNIT", false);
  }

  public static final Fact<Boolean> DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER =
      new Fact<>("DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER", false);

  static {
    new Fact<>("DETECTED_USER_CODE_INFORMATION", "Indexing",
        tryCallableResult -> {
          return "";
        }, false);
  }

  /**
   * Maps a string to a Semver; each string appears at most once, so a second put for the same
   * string replaces the earlier version.
   */
  public static final Fact<Map<String, Semver>> DETECTED_LIBRARY_TO_VERSION_MAP =
      new Fact<>("DETECTED_LIBRARY_TO_VERSION_MAP", false);

  /* ------------------------------------- SELECTED KEYS --------------------------------------- */

  public static final Fact<Dependency> SELECTED_ASSERTION_FRAMEWORK_HAMCREST =
      new Fact<>("SELECTED_ASSERTION_FRAMEWORK_HAMCREST", "Hamcrest",
          dependency -> String.format("%s %s", dependency.getName(), dependency.getVersion()), true);

  /**
   * Displays the build dependency by the text of its getType(), whereas SELECTED_BUILD_SYSTEM_NAME
   * below displays the BuildSystem value itself.
   */
  public static final Fact<BuildDependency> SELECTED_BUILD_SYSTEM
          = new Fact<>("SELECTED_BUILD_SYSTEM", "Build system setup",
              buildDependency -> buildDependency.getType().toString(), false);

  public static final Fact<BuildSystem> SELECTED_BUILD_SYSTEM_NAME
          = new Fact<>("SELECTED_BUILD_SYSTEM_NAME", "Build system", BuildSystem::toString, true);

  /**
   * Has no label or formatter, unlike SELECTED_SUREFIRE_VERSION, which also holds a Semver.
   */
  public static final Fact<Semver> SELECTED_BUILD_SYSTEM_VERSION
          = new Fact<>("SELECTED_BUILD_SYSTEM_VERSION", false);

  static {
    new Fact<>("SELECTED_ENTRY_POINTS", "Methods to test", v -> "", false);
  }

  /**
   * Displayed through JavaVersion.toString.
   */
  public static final Fact<JavaVersion> SELECTED_JAVA_VERSION =
      new Fact<>("SELECTED_JAVA_VERSION", "Java version", JavaVersion::toString, true);

  static {
    new Fact<>("SELECTED_EXECUTE_TESTS", "Test execution",
        value -> {
          return "";
        }, false);
    // Uses Object::toString, so the formatter accepts a value of any type.
    new Fact<>("SELECTED_LAUNCHER", "Launcher", Object::toString, true);
    new Fact<>("SELECTED_PATCH_CLASSES", false);
    new Fact<>("SELECTED_SPRING_PROFILES", "Spring profiles", value -> "", false);
  }

  /**
   * Displays through Semver.toString rather than the getValue used by the DETECTED Spring keys.
   */
  public static final Fact<Semver> SELECTED_SUREFIRE_VERSION =
      new Fact<>("SELECTED_SUREFIRE_VERSION", "Surefire version", Semver::toString, true);
}
