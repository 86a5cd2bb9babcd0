/*
 * Splits a plugin version string into version, channel and commit. For example,
 * "1234.56.78-RC2-beta-abc123" yields "1234.56.78-RC2", "beta" and "abc123". A string that does
 * not match, such as "1.0", becomes the version, with empty channel and commit.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

final class ReleaseVersion {
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d{4}\\.\\d{2}\\.\\d{2}" +
            "(-RC\\d+|-NIGHTLY-SNAPSHOT|-SNAPSHOT)?)-?([a-z]*)-(.*)$");

    final String version;
    final String channel;
    final String commit;

    ReleaseVersion(@Nullable String version) {
        // Null becomes empty, which does not match, so all three fields end up empty.
        if (version == null) {
            version = "";
        }
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (matcher.matches()) {
            this.version = matcher.group(1);
            this.channel = matcher.group(3) == null ? "" : matcher.group(3);
            this.commit = matcher.group(4);
        } else {
            this.version = version;
            this.commit = "";
            this.channel = "";
        }
    }
}
