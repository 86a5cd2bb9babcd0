package com.zalviren.cover.commons.dependency;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** A library group whose version a build tool's dependency report names. */
public enum DependencyResolver {
  JUNIT_PLATFORM("org.junit.platform");

  private final String groupId;

  DependencyResolver(String groupId) {
    this.groupId = groupId;
  }

  /**
   * The version of the first artifact of this group in a dependency report: Maven's
   * dependency:tree ({@code group:artifact:type:version:scope}) or Gradle's dependencies task
   * ({@code group:artifact:version}, where {@code -> version} gives the version Gradle chose).
   *
   * @return the version, or null when the report names no artifact of this group
   */
  @Nullable
  public String findVersion(List<String> report, boolean gradle) {
    final Pattern pattern = Pattern.compile(Pattern.quote(groupId)
        + (gradle ? ":[^:\\s]+(?::([^:\\s]+))?(?: -> (\\S+))?" : ":[^:\\s]+:[^:\\s]+:([^:\\s]+)"));
    for (String line : report) {
      final Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        if (gradle && matcher.group(2) != null) {
          return matcher.group(2);
        }
        if (matcher.group(1) != null) {
          return matcher.group(1);
        }
      }
    }
    return null;
  }
}
