/*
 * Reports a failed download of the Launcher, keeping the requested version and an optional cause.
 * A one-argument constructor serves callers without a cause, and Jackson uses the two-argument
 * form.
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public class LauncherDownloadMessage extends EnvironmentMessage {
    public final String version;

    /**
     * JsonIgnore on this constructor keeps Jackson from treating it as a creator, leaving the
     * annotated two-argument constructor for deserialization.
     */
    @JsonIgnore
    public LauncherDownloadMessage(final String version) {
        // Delegates with a null cause, the same case the second fixture builds explicitly.
        this(version, null);
    }

    public LauncherDownloadMessage(
        @JsonProperty("version") final String version,
        @Nullable @JsonProperty("cause") final Throwable cause
    ) {
        this.version = version;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The version is not part of this text; it is carried only in the version field.
        return "Failed to download the Launcher";
    }

    @TestingOnly
    static List<LauncherDownloadMessage> createTestInstances() {
        return asList(
            new LauncherDownloadMessage("dummy-launcher-version", new IOException("dummy-cause")),
            new LauncherDownloadMessage("dummy-launcher-version", null)
        );
    }
}
