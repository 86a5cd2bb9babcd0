package com.zalviren.cover.commons.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Java version as reported by a JDK, in the legacy form ("1.8.0_265", "1.8.161") or the current
 * one ("11.0.2", "17"). Versions compare by major version, then minor version, then update.
 */
public final class JavaVersion implements Comparable<JavaVersion> {
  private static final Pattern VERSION =
      Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:_(\\d+))?");

  /**
   * The supported major versions, each with the lowest version of that major version that is
   * supported.
   */
  public static final Map<Integer, String> javaVersionMap;

  /** Versions that are excluded although their major version is supported. */
  public static final Set<JavaVersion> unsupportedVersions = Collections.emptySet();

  static {
    Map<Integer, String> map = new LinkedHashMap<>();
    map.put(8, "1.8.0");
    map.put(11, "11");
    map.put(17, "17");
    javaVersionMap = Collections.unmodifiableMap(map);
  }

  private final String text;
  private final int major;
  private final int minor;
  private final int update;

  private JavaVersion(String text, int major, int minor, int update) {
    this.text = text;
    this.major = major;
    this.minor = minor;
    this.update = update;
  }

  /**
   * Parses the first version number in text, so "java version \"1.8.0_265\"" gives 1.8.0_265. In
   * the legacy form "1.M.m_u" the major version is M; "1.8.161" reads as update 161 of Java 8.
   *
   * @throws IllegalArgumentException if text holds no version number
   */
  @JsonCreator
  public static JavaVersion parse(String text) {
    Matcher m = VERSION.matcher(text == null ? "" : text);
    if (!m.find()) {
      throw new IllegalArgumentException("Not a Java version: " + text);
    }
    int first = Integer.parseInt(m.group(1));
    int second = number(m.group(2));
    int third = number(m.group(3));
    if (first == 1 && m.group(2) != null) {
      int update = m.group(4) != null ? number(m.group(4)) : third;
      return new JavaVersion(m.group(), second, 0, update);
    }
    return new JavaVersion(m.group(), first, second, third);
  }

  private static int number(String group) {
    return group == null ? 0 : Integer.parseInt(group);
  }

  public int getMajorVersion() {
    return major;
  }

  /** The key of this version in {@link #javaVersionMap}: its major version. */
  public Integer getVersionKey() {
    return major;
  }

  /** True when the major version lies between those of lowest and highest, both included. */
  public boolean isBetween(String lowest, String highest) {
    return parse(lowest).major <= major && major <= parse(highest).major;
  }

  public boolean isOlderThan(JavaVersion other) {
    return compareTo(other) < 0;
  }

  /** True when minimum is given and this version is not older than it. */
  public boolean isSupported(String minimum) {
    return minimum != null && !isOlderThan(parse(minimum));
  }

  @Override
  public int compareTo(JavaVersion other) {
    int result = Integer.compare(major, other.major);
    if (result == 0) {
      result = Integer.compare(minor, other.minor);
    }
    return result != 0 ? result : Integer.compare(update, other.update);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaVersion && compareTo((JavaVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(major, minor, update);
  }

  /** The version as it was parsed, for example "1.8.0_265". */
  @JsonValue
  @Override
  public String toString() {
    return text;
  }
}
