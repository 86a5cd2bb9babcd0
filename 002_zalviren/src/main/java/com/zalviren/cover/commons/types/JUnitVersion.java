/*
 * Sorts JUnit dependency names such as "junit-4.12" or "junit-jupiter-api-5.8" into support
 * categories, each with a key, a label and a supported flag. parse matches the name against one
 * case-insensitive regex, picks a constant from the major group, and, when a minor number is
 * present, compares it with bounds read from Configuration2. parseUserSpecification checks typed
 * shorthands first and otherwise falls back to parse, returning a set so that "junit-4" can select
 * both JUnit 4 categories.
 */
package com.zalviren.cover.commons.types;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.zalviren.cover.utils.Configuration2;

public enum JUnitVersion {

  /**
   * Labels are built from Configuration2 values while the enum class initializes. Both JUnit 4
   * constants share the key "junit-4", so key() alone does not tell them apart.
   */
  JUnit4point7to12(
      "junit-4",
      "one of JUnit "
          + Configuration2.junit4SupportedLowerVersion.getValue()
          + "-"
          + Configuration2.junit4SupportedUpperVersion.getValue(),
      true),
  JUnit4point13(
      "junit-4", "JUnit " + Configuration2.junit4_13SupportedLowerVersion.getValue(), true),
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

  public static final JUnitVersion DEFAULT_TEST_FRAMEWORK_SETTING = JUnitVersion.JUnit4point7to12;

  /**
   * The whole string must match. For "junit-jupiter-api-5.8.2", MajorVersion is "jupiter-api-5"
   * and MinorVersion is "8". For "junit4", MinorVersion is absent. Anything after the first minor
   * number is ignored.
   */
  private static final String JUNIT_VERSION_RE =
      "^junit-?(?<MajorVersion>3|4|(jupiter-api-)?5)(?:[\\-.](?<MinorVersion>\\d+)(?:[\\-.].*)*)?";
  private static final String MAJOR_GROUP_NAME = "MajorVersion";
  private static final String MINOR_GROUP_NAME = "MinorVersion";
  private static final Pattern JUNIT_VERSION_PATTERN =
      Pattern.compile(JUNIT_VERSION_RE, Pattern.CASE_INSENSITIVE);
  private static final String JUNIT_3_MAJOR_VERSION = "3";
  private static final String JUNIT_4_MAJOR_VERSION = "4";
  private static final String JUNIT_5_MAJOR_VERSION = "5";
  private static final String JUNIT_5_JUPITER_MAJOR_VERSION = "jupiter-api-5";

  private final String key;
  private final String label;
  private final boolean supported;

  JUnitVersion(String key, String label, boolean supported) {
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
   * Returns the label rather than the constant name, so printing a value shows its version-range
   * text.
   */
  @Override
  public final String toString() {
    return label;
  }

  /**
   * Returns empty for a null, empty or non-matching name and for an unknown major group. Otherwise
   * it returns one constant, which may be an unsupported one.
   */
  public static Optional<JUnitVersion> parse(@Nullable String name) {
    if ((name == null) || name.isEmpty()) {
      return Optional.empty();
    }

    Matcher matcher = JUNIT_VERSION_PATTERN.matcher(name);
    if (!matcher.matches()) {
      // The String does not indicate any valid JUnit version
      return Optional.empty();
    }

    String majorGroup = matcher.group(MAJOR_GROUP_NAME);
    String minorGroup = matcher.group(MINOR_GROUP_NAME);

    if (majorGroup.equals(JUNIT_3_MAJOR_VERSION)) {
      return Optional.of(JUnit_Unsupported);
    }

    // With no minor number, a JUnit 4 name counts as JUnit4point7to12 and a Jupiter name as
    // JUnitJupiter5.
    if (minorGroup == null) {
      if (majorGroup.equals(JUNIT_4_MAJOR_VERSION)) {
        return Optional.of(JUnit4point7to12);
      } else if (majorGroup.equals(JUNIT_5_MAJOR_VERSION)
          || majorGroup.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        return Optional.of(JUnitJupiter5);
      } else {
        return Optional.empty();
      }
    } else {
      // A minor number too long for an int makes parseInt throw NumberFormatException instead of
      // returning empty.
      int minorInt = Integer.parseInt(minorGroup);

      if (majorGroup.equals(JUNIT_4_MAJOR_VERSION)) {
        // The outer bounds are checked first. A minor below junit4SupportedLowerVersion or above
        // junit4_13SupportedUpperVersion is unsupported. Inside that span, reaching the junit4_13
        // lower minor selects JUnit4point13.
        if ((minorInt < Configuration2.junit4SupportedLowerVersion.getMinor())
            || (minorInt > Configuration2.junit4_13SupportedUpperVersion.getMinor())) {
          return Optional.of(JUnit_Unsupported);
        } else if (minorInt >= Configuration2.junit4_13SupportedLowerVersion.getMinor()) {
          return Optional.of(JUnit4point13);
        } else {
          return Optional.of(JUnit4point7to12);
        }
      } else if (majorGroup.equals(JUNIT_5_MAJOR_VERSION)
          || majorGroup.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        if ((minorInt < Configuration2.junitJupiter5SupportedLowerVersion.getMinor())
            || (minorInt > Configuration2.junitJupiter5SupportedUpperVersion.getMinor())) {
          return Optional.of(JUnitJupiter_Unsupported);
        } else {
          return Optional.of(JUnitJupiter5);
        }
      } else {
        return Optional.empty();
      }
    }
  }

  /**
   * Only these exact lowercase spellings return sets directly. "JUnit-4" goes through parse and
   * yields just JUnit4point7to12. A null input throws NullPointerException at the switch.
   */
  public static Optional<Set<JUnitVersion>> parseUserSpecification(String input) {
    switch (input) {
        // return both JUnit 4 versions e.g 4.7 - 4.12 and 4.13 or more
      case "junit-4":
      case "junit4":
        return Optional.of(EnumSet.of(JUnit4point7to12, JUnit4point13));
      case "junit-5":
      case "junit5":
        return Optional.of(EnumSet.of(JUnitVersion.JUnitJupiter5));
      default:
        return parse(input).map(EnumSet::of);
    }
  }
}
