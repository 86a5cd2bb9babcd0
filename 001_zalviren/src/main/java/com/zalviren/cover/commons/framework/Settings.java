package com.zalviren.cover.commons.framework;

import com.zalviren.cover.utils.Configuration2;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** Enumeration of test framework settings that are shared across tools.
 *
 *  Key is ID of a setting and is intended for use in user facing storage.
 *
 *  Label is intended for user display.
 *
 *  The default test framework setting is JUnit4point7to12.
 */
public enum Settings {

  /**
   * Labels are built once, when the enum is initialised, from the Configuration2 values read at
   * that moment.
   */
  JUnit4point7to12("junit-4", "one of JUnit " +
      Configuration2.junit4SupportedLowerVersion.getValue() + "-" +
      Configuration2.junit4SupportedUpperVersion.getValue(), true),
  /**
   * Shares the key "junit-4" with JUnit4point7to12, so a key alone cannot tell the two JUnit 4
   * settings apart.
   */
  JUnit4point13("junit-4", "JUnit " + Configuration2.junit4_13SupportedLowerVersion.getValue(), true),
  JUnitJupiter5("junit-5", "JUnit Jupiter 5", true),
  JUnit_Unsupported(
      "junit-unsupported",
      Configuration2.junit4SupportedLowerVersion.withIncMinor(-1).getValue()
          + " and older, or "
          + Configuration2.junit4_13SupportedUpperVersion.withIncMinor().getValue()
          + " or newer",
      false),
  JUnitJupiter_Unsupported(
      "junit-5-unsupported",
      "JUnit Jupiter "
          + Configuration2.junitJupiter5SupportedUpperVersion.withIncMinor().getValue()
          + " or newer",
      false);

  private final String key;
  private final String label;
  private final boolean supported;

  Settings(String key, String label, boolean supported) {
    this.key = key;
    this.label = label;
    this.supported = supported;
  }

  public final String key() {
    return key;
  }

  public final String label() {
    return label;
  }

  public final boolean isSupported() {
    return supported;
  }

  /**
   * Returns the label rather than the constant name, so valueOf(toString()) does not round-trip.
   */
  @Override
  public final String toString() {
    return label;
  }

  /**
   * The match is case-insensitive. For example, "junit-4.12" gives major 4 and minor 12,
   * "junit-jupiter-api-5.8.1" gives major jupiter-api-5 and minor 8, and "junit4" gives major 4
   * with no minor.
   */
  private static final String JUNIT_VERSION_RE =
      "^junit-?(?<MajorVersion>3|4|(jupiter-api-)?5)(?:[\\-.](?<MinorVersion>\\d+)(?:[\\-.].*)*)?";

  private static final String MAJOR_GROUP_NAME = "MajorVersion";
  private static final String MINOR_GROUP_NAME = "MinorVersion";
  private static final Pattern JUNIT_VERSION_PATTERN = Pattern
      .compile(JUNIT_VERSION_RE, Pattern.CASE_INSENSITIVE);
  private static final String JUNIT_3_MAJOR_VERSION = "3";
  private static final String JUNIT_4_MAJOR_VERSION = "4";
  private static final String JUNIT_5_MAJOR_VERSION = "5";
  private static final String JUNIT_5_JUPITER_MAJOR_VERSION = "jupiter-api-5";
  public static final Settings DEFAULT_TEST_FRAMEWORK_SETTING = JUnit4point7to12;

  /**
   * Get the framework type of the input testFrameworkVersion.
   * @param testFrameworkVersion nullable version string
   * @return the setting matching the version, or empty if it is not recognised.
   */
  public static Optional<Settings> parse(@Nullable String testFrameworkVersion) {
    if (testFrameworkVersion == null || testFrameworkVersion.isEmpty()) {
      return Optional.empty();
    }
    Matcher m = JUNIT_VERSION_PATTERN.matcher(testFrameworkVersion);
    if (!m.matches()) {
      return Optional.empty();
    }
    String majorVersion = m.group(MAJOR_GROUP_NAME);
    String minorVersion = m.group(MINOR_GROUP_NAME);
    // JUnit 3 is unsupported whatever its minor version.
    if (majorVersion.equals(JUNIT_3_MAJOR_VERSION)) {
      return Optional.of(JUnit_Unsupported);
    }
    // Determine the supported or unsupported case when
    // no minor version is specified  
    if (minorVersion == null) {
      if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
        return Optional.of(JUnit4point7to12);
      }
      if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
          || majorVersion.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        return Optional.of(JUnitJupiter5);
      }
      // Fail to discover JUnit version.
      return Optional.empty();
    } else {
      // The group holds only digits, but a number beyond int range throws NumberFormatException.
      int minorVersionInt = Integer.parseInt(minorVersion);
      if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
        // One range covers both JUnit 4 settings and is then split at the 4.13 lower minor. If the
        // bounds were 7 to 13 with 4.13 starting at 13, then 4.6 gives unsupported, 4.10 gives
        // JUnit4point7to12 and 4.13 gives JUnit4point13.
        if (minorVersionInt >= Configuration2.junit4SupportedLowerVersion.getMinor()
                && minorVersionInt <= Configuration2.junit4_13SupportedUpperVersion.getMinor()) {
          if (minorVersionInt >= Configuration2.junit4_13SupportedLowerVersion.getMinor()) {
            return Optional.of(JUnit4point13);
          } else {
            return Optional.of(JUnit4point7to12);
          }
        } else {
          return Optional.of(JUnit_Unsupported);
        }
      }
      if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
          || majorVersion.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        // A minor version below the lower bound or above the upper bound gives
        // JUnitJupiter_Unsupported.
        if (minorVersionInt >= Configuration2.junitJupiter5SupportedLowerVersion.getMinor()
                && minorVersionInt <= Configuration2.junitJupiter5SupportedUpperVersion.getMinor()) {
          return Optional.of(JUnitJupiter5);
        } else {
          return Optional.of(JUnitJupiter_Unsupported);
        }
      }
    }
    return Optional.empty();
  }


  /** Parse a user specification of the testFramework that supports shorthand
   * versions of testFramework unspecified down to the minor.
   * @param testFramework String from configuration or user
   * @return One or more Settings otherwise none if no match
   */
  public static Optional<Set<Settings>> parseUserSpecification(String testFramework) {
    // Handle shorthands not in JUNIT_VERSION_RE.
    switch (testFramework) {
      // A bare "junit-4" means either supported JUnit 4 setting, whereas parse would return only
      // JUnit4point7to12 for it.
      case "junit-4":
      case "junit4":
        return Optional.of(EnumSet.of(JUnit4point7to12, JUnit4point13));

      case "junit-5":
      case "junit5":
        return Optional.of(EnumSet.of(JUnitJupiter5));

      // An empty result from parse stays empty and a match becomes a one-element set. Unlike
      // parse, a null argument throws NullPointerException from the switch.
      default:
        // Fall back to whatever the regex will accept.
        return Settings.parse(testFramework).map(EnumSet::of);
    }
  }
}
