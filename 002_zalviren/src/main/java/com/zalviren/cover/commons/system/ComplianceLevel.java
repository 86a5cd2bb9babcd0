package com.zalviren.cover.commons.system;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.zalviren.cover.logging.LogConfig;
import org.slf4j.Logger;

/** A version of the Java compliance level. */
public enum ComplianceLevel {
  /**
   * Declaration order is load-bearing. ofJavaVersion maps release n to ordinal n - 3, so the
   * constants must stay contiguous from JDK3 with no gaps or reordering.
   */
  JDK3("1.3"),
  JDK4("1.4"),
  JDK5("1.5"),
  JDK6("1.6"),
  JDK7("1.7"),
  JDK8("1.8"),
  JDK9("1.9"),
  JDK10("10"),
  JDK11("11"),
  JDK12("12"),
  JDK13("13"),
  JDK14("14"),
  JDK15("15"),
  JDK16("16"),
  JDK17("17"),
  JDK18("18"),
  JDK19("19");

  private static final Logger logger = LogConfig.getLoggerFor(ComplianceLevel.class);

  /** Version number as described by JEP 223. */
  private static final String VNUM_RE = "[1-9][0-9]*((\\.0)*\\.[0-9][0-9]*)*";

  private static final String PRE_RE = "([a-zA-Z0-9]+)";
  private static final String BUILD_RE = "(0|[1-9][0-9]*)";
  private static final String OPT_RE = "([-a-zA-Z0-9.]+)";

  /** A PEG for parsing Java versions <strong>as specified in</strong> Runtime.Version.parse
   * {@code
   <core>                 :: <vnum>
   |      <vnum>(-<pre>)?\+<build>(-<opt>)?
   |      <vnum>-<pre>(-<opt>)?
   |      <vnum>-<pre>(\+-<opt>)?
   |      <vnum>_<digit>(-<pre>)?\+<build>(-<opt>)?
   |      <vnum>u<digit>]

   <digit>                :: 0-9

   <vnum>                 :: one that matches JEP 223: $VNUM_RE
   Valid version string MUST meet the $VNUM_RE specification

   <pre>(pre-release id)  :: any non-empty sequence of $PRE_RE
   $PRE_RE may contain digits and letters
   $PRE_RE should not contain plus (+) characters

   <build>(build number)  :: $BUILD_RE(0|[1-9][0-9]*)
   $BUILD_RE must be zero or a positive integer with no leading zeros

   <opt>(build information):: any non-empty sequence of $OPT_RE
   $OPT_RE may contain digits, letters, dashes and dots.
  }
   */
  private static final Pattern VSTR_PATTERN =
      Pattern.compile(
          String.join(
              "|",
              "(?<a>" + VNUM_RE + ")", // group "a": match <core> = only <vnum>
              "(?<b>" + VNUM_RE + ")(-" + PRE_RE + ")?\\+" + BUILD_RE + "(-" + OPT_RE + ")?", // group b: <core> matches <vnum>(-<pre>)?\+<build>(-<opt>)?
              "(?<c>" + VNUM_RE + ")-" + PRE_RE + "(-" + OPT_RE + ")?", // group c: <core> matches <vnum>-<pre>(-<opt>)?
              "(?<d>" + VNUM_RE + ")-" + PRE_RE + "(\\+-" + OPT_RE + ")?", // group d: <core> matches <vnum>-<pre>(\+-<opt>)?
              "(?<e>" + VNUM_RE + ")_[0-9]+(-" + PRE_RE + ")?\\+" + BUILD_RE + "(-" + OPT_RE + ")?", // group e: <core> matches  <vnum>_<digit>(-<pre>)? \+<build>(-<opt>)?
              "(?<f>" + VNUM_RE + ")u[0-9]+")); // group f: <core> matches  <vnum>u<digit>

  /** The version groups specified in the PEG portion of the doc in {@link #VSTR_PATTERN} */
  private static final List<String> VERSION_GROUP_NAMES =
      Arrays.asList("a", "b", "c", "d", "e", "f");

  /**
   * Parse the given string as a Java version number, applying rules described in {@link #VSTR_PATTERN}.
   * The following shows the allowed Java Version formats:
   * <pre><code>
   * For Java 1.8 and lower: 1.&lt;major&gt;.&lt;minor&gt;.&lt;security&gt;.&lt;patch&gt;
   * For Java 9 and higher: &lt;major&gt;.&lt;minor&gt;.&lt;security&gt;.&lt;patch&gt;
   *
   * The $VNUM (version number, dot separated list of integers) portion of
   * the spec is composed of Integer segments separated by dots.
   * </code>
   * </pre>
   * @param javaVersion the Java version as a string
   * @return the computed compliance level, if any
   */
  public static Optional<ComplianceLevel> parseJavaVersion(@Nullable final String javaVersion) {
    if (javaVersion == null) {
      return Optional.empty();
    }

    // matches() needs the whole string to fit one alternative. For example, "11.0.2+9" fits only
    // group b, and "1.8.0u292" fits only group f.
    final Matcher matcher = VSTR_PATTERN.matcher(javaVersion);
    if (!matcher.matches()) {
      logger.debug("Compliance level {} not recognised", javaVersion);
      return Optional.empty();
    }

    // Only one branch of an alternation takes part in a match, so exactly one named group is
    // non-null. It holds just the vnum part, e.g. "11.0.2" from "11.0.2+9".
    Optional<String> versionGroup =
        VERSION_GROUP_NAMES.stream()
            .map(matcher::group)
            .filter(Objects::nonNull)
            .findFirst(); // one and only one match group
    if (!versionGroup.isPresent()) {
      logger.debug("Compliance level {} not recognised", javaVersion);
      return Optional.empty();
    }

    // VNUM_RE puts no limit on segment length, so Integer.parseInt throws NumberFormatException
    // for a segment that does not fit in an int.
    String[] versionParts = versionGroup.get().split("\\.");
    int major = Integer.parseInt(versionParts[0]);
    // A leading 1 marks the legacy "1.x" scheme. Any other leading number is the release itself,
    // so both "9.0.4" and "1.9" give JDK9.
    if (major > 1) {
      // version format is  <major>.<minor>.<security>.<patch> (Java 9 and up)
      // major (first segment) represents JDK major version
      return ofJavaVersion(major);
    }
    // A bare "1" matches group a but carries no release number.
    if (versionParts.length < 2) {
      logger.debug(
          "Compliance level {} is not valid. Couldn't find MINOR number, see JEP 223",
          versionGroup.get());
      return Optional.empty(); // version is not valid
    }
    // case version format is 1.<major>.<minor>.<security>.<patch> (Java 1.4, 1.5, 1.6, 1.7, 1.8)
    // major (second segment) represents JDK major version
    int minor = Integer.parseInt(versionParts[1]);
    return ofJavaVersion(minor);
  }

  /**
   * Maps a release number to a constant by ordinal: 8 gives index 5, which is JDK8, and 19 gives
   * index 16, which is JDK19. Anything below 3 or above 19 gives empty.
   */
  private static Optional<ComplianceLevel> ofJavaVersion(int version) {
    // JDK3 is the first constant, so version 3 maps to index 0
    int versionIdentifier = version - 3;
    ComplianceLevel[] values = ComplianceLevel.values();
    final boolean validVersion = versionIdentifier >= 0 && versionIdentifier < values.length;
    if (validVersion) {
      return Optional.of(ComplianceLevel.values()[versionIdentifier]);
    }

    logger.debug(
        "Compliance level {} not supported (must be between {} and {})",
        version,
        values[0],
        values[values.length - 1]);

    return Optional.empty();
  }

  /**
   * "1.8" splits into [1, 8] and resolves to JDK8. The orElse only applies if that parse ever
   * yields empty.
   */
  public static ComplianceLevel getDefault() {
    return parseJavaVersion("1.8").orElse(JDK8);
  }

  private final String level;

  ComplianceLevel(String level) {
    this.level = level;
  }

  /**
   * This is the level string, not the constant name, e.g. "1.8" for JDK8. Feeding it back to
   * parseJavaVersion returns the same constant.
   */
  public final String getLevel() {
    return level;
  }

  /**
   * Returns the level string, so code needing "JDK8" must use name().
   */
  @Override
  public final String toString() {
    return level;
  }

  /** Indicates if this level is supported */
  public final boolean isSupported() {
    // Only JDK8, JDK11 and JDK17 return true. Every other constant, newer ones included, returns
    // false.
    switch (this) {
      case JDK8:
      case JDK11:
      case JDK17:
        return true;
      default:
        return false;
    }
  }
}
