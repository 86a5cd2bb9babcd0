/*
 * Tells the user that no JDK was found. It records the JDK home, if one was given, and the list of
 * paths that were checked. getMessage renders both on separate indented lines, substituting "not
 * set" when no home was given.
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A message to inform the user that the JDK could not be found.
 *
 * jdkHome can be null if the user did not provide a JDK path.
 */
public class JdkNotFoundMessage extends EnvironmentMessage {
    /**
     * A null value means no JDK path was supplied; getMessage prints "not set" in its place
     * instead of "null".
     */
    @Nullable
    public final Path jdkHome;

    /**
     * Stored as passed in, without a copy, and printed through the list's toString.
     */
    public final List<Path> pathsChecked;

    public JdkNotFoundMessage(
        @Nullable @JsonProperty("jdkHome") final Path jdkHome,
        @JsonProperty("pathsChecked") final List<Path> pathsChecked
    ) {
        this.jdkHome = jdkHome;
        this.pathsChecked = pathsChecked;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // With a null jdkHome and paths [h/lib/rt.jar, h/jmods] this yields three lines: "JDK not
        // found", "  JAVA_HOME=not set" and "  Checked paths: [h/lib/rt.jar, h/jmods]". An empty
        // list prints as "[]".
        return "JDK not found\n"
                + "  JAVA_HOME=" + (jdkHome == null ? "not set" : jdkHome) + "\n"
                + "  Checked paths: " + pathsChecked;
    }

    @TestingOnly
    static List<JdkNotFoundMessage> createTestInstances() {
        // The fixture paths are built under the running JVM's java.home, so they are real-looking
        // locations on any machine.
        final String javaHome = System.getProperty("java.home");
        final Path rtJar = Paths.get(javaHome, "lib", "rt.jar");
        final Path jmodsPath = Paths.get(javaHome, "jmods");

        // The three fixtures cover a home that is set, a null home with paths, and a null home
        // with no paths checked.
        return asList(
            new JdkNotFoundMessage(Paths.get(javaHome), asList(rtJar, jmodsPath)),
            new JdkNotFoundMessage(null, asList(rtJar, jmodsPath)),
            new JdkNotFoundMessage(null, emptyList())
        );
    }
}
