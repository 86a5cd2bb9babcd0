/*
 * Reports a Java version that is not supported. It keeps the found version string, which may be
 * null, and exposes it as the health-check value.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedJavaVersionMessage extends EnvironmentMessage implements HealthCheckValue {
    public final String foundJavaVersion;

    @TestingOnly
    public static List<UnsupportedJavaVersionMessage> createTestInstances() {
        return Collections.singletonList(
                new UnsupportedJavaVersionMessage("1.0")
        );
    }

    /**
     * Null is accepted when no version was found; getMessage then prints "null" and getCheckValue
     * returns null.
     */
    public UnsupportedJavaVersionMessage(@Nullable @JsonProperty("foundJavaVersion") final String foundJavaVersion) {
        this.foundJavaVersion = foundJavaVersion;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Unsupported version of Java found: " + this.foundJavaVersion;
    }

    @JsonIgnore
    public String getFoundJavaVersion() {
        return foundJavaVersion;
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // Delegates to getFoundJavaVersion, so the sample yields "1.0".
        return getFoundJavaVersion();
    }
}
