/*
 * Reports that no JDK was found, keeping the JAVA_HOME value and the list of paths checked.
 * jdkHome may be null, and the text then shows "not set" in its place.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class JdkNotFoundMessage extends EnvironmentMessage {
    @Nullable
    public final Path jdkHome;
    public final List<Path> pathsChecked;

    public JdkNotFoundMessage(
            @Nullable @JsonProperty("jdkHome") Path jdkHome,
            @JsonProperty("pathsChecked") List<Path> pathsChecked) {
        this.jdkHome = jdkHome;
        this.pathsChecked = pathsChecked;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The text spans three lines; with a null home and no paths it reads "JDK not found", "
        // JAVA_HOME=not set", "  Checked paths: []".
        return "JDK not found\n" +
                "  JAVA_HOME=" + (jdkHome == null ? "not set" : jdkHome) + "\n" +
                "  Checked paths: " + pathsChecked;
    }

    static List<JdkNotFoundMessage> createTestInstances() {
        String javaHome = System.getProperty("java.home");
        // The samples check rt.jar under lib and the jmods directory below java.home, across a set
        // home, an unset home, and an unset home with nothing checked.
        Path rt_jar = Paths.get(javaHome, "lib", "rt.jar");
        Path jmods = Paths.get(javaHome, "jmods");
        return Arrays.asList(
                new JdkNotFoundMessage(Paths.get(javaHome), Arrays.asList(rt_jar, jmods)),
                new JdkNotFoundMessage(null, Arrays.asList(rt_jar, jmods)),
                new JdkNotFoundMessage(null, Collections.emptyList())
        );
    }
}
