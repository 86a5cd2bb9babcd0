/*
 * Reports class files compiled for a Java version that the running JVM does not support. It keeps
 * both versions and the affected class paths, and as a health-check value it exposes the compiled
 * version.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnsupportedClassVersionMessage extends EnvironmentMessage implements HealthCheckValue {

    public final String compiledJavaVersion;
    public final String runningJavaVersion;
    public final List<String> classes;

    @TestingOnly
    public static List<UnsupportedClassVersionMessage> createTestInstances() {
        return Arrays.asList(
                new UnsupportedClassVersionMessage("8", "99", Collections.singletonList("target/classes/CompiledForNewerJava.class")),
                new UnsupportedClassVersionMessage("8", "99", Collections.emptyList())
        );
    }

    /**
     * The running version comes first, unlike the field order; in the samples "8" is the running
     * version and "99" the compiled one, so getMessage reads "Unsupported Java classes found: 99".
     */
    public UnsupportedClassVersionMessage(@JsonProperty("runningJavaVersion") final String runningJavaVersion,
                                          @JsonProperty("compiledJavaVersion") final String compiledJavaVersion,
                                          @JsonProperty("classes") final List<String> classes) {
        this.runningJavaVersion = runningJavaVersion;
        this.compiledJavaVersion = compiledJavaVersion;
        this.classes = classes;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Unsupported Java classes found: " + this.compiledJavaVersion;
    }

    /**
     * The check value is the compiled version alone, "99" in the samples, not the running version
     * or the class list.
     */
    @JsonIgnore
    @Override
    public String getCheckValue() {
        return compiledJavaVersion;
    }
}
