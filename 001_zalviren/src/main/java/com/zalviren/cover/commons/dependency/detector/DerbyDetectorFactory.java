package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.vdurmont.semver4j.Semver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specialized version of {@link ManifestVersionDetector} for Derby.
 * <p>
 * <h2>Note</h2>
 * Derby's bundle version carries patch and build together in its third component, encoded as
 * {@code 1_000_000 * patch + build}. This detector splits them back into separate components.
 */
public final class DerbyDetectorFactory {
  public final VersionDetector createDetector() {
    return new ManifestVersionDetector(CommonsDefaults.DERBY_RECOMMENDED_DEPENDENCY,
        "org/apache/derby/mbeans/JDBCMBean.class", "Bundle-Version") {

      // Matches only four numeric components. The fourth is dropped when the version is rebuilt.
      private final Pattern pattern =
          Pattern.compile("(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<patchAndBuild>\\d+)\\.\\d+");

      @Override
      public final Semver getVersion(ClassLoader loader) {
        final Semver semver = super.getVersion(loader);

        final Matcher matcher = pattern.matcher(semver.getValue());
        // Other shapes, such as three components, are returned exactly as the base class parsed
        // them.
        if (!matcher.matches()) {
          return semver;
        }

        final int major = Integer.parseUnsignedInt(matcher.group("major"));
        final int minor = Integer.parseUnsignedInt(matcher.group("minor"));
        final int patchAndBuild = Integer.parseUnsignedInt(matcher.group("patchAndBuild"));
        // For example, 10.14.2000003.1 has patchAndBuild 2000003, which splits into patch 2 and
        // build 3, giving 10.14.2.3.
        final int patch = patchAndBuild / 1_000_000;
        final int build = patchAndBuild % 1_000_000;

        // Rebuilds the version from major, minor, patch and build. The original trailing component
        // is not kept.
        return new Semver(String.format("%d.%d.%d.%d", major, minor, patch, build));
      }

    };
  }
}
