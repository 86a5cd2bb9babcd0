/*
 * Records the project directory, task, arguments, JVM arguments, test classes and optional Java
 * home of one Gradle run, so they can be written as a single verbose info log line. Callers add
 * entries as they pass them to the launcher. logEnvironment reads only what has been added by the
 * time it is called.
 */
package com.zalviren.dependency.gradletooling;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.dependency.i18n.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;

class GradleRunConfig {
    private final static Logger logger = LogConfig.getLoggerFor(GradleRunConfig.class);
    private final static Marker marker = LogConfig.verboseMarker();
    private final String projectDir;
    private final String taskPath;
    private final List<String> testClasses;
    private final List<String> arguments;
    private final List<String> jvmArguments;
    /**
     * Stays null until setJavaHome is called, and logEnvironment picks its message by whether it
     * is set.
     */
    private String javaHome;

    GradleRunConfig(String projectDir, String taskPath) {
        this.projectDir = projectDir;
        this.taskPath = taskPath;
        this.arguments = new ArrayList<>();
        this.jvmArguments = new ArrayList<>();
        this.testClasses = new ArrayList<>();
    }

    final void addArguments(String... arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
    }

    final void addTestClasses(String... testClasses) {
        this.testClasses.addAll(Arrays.asList(testClasses));
    }

    final void addJvmArguments(String... arguments) {
        this.jvmArguments.addAll(Arrays.asList(arguments));
    }

    final void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    final void logEnvironment() {
        // With a Java home, the prefix names both the Java home and the project directory;
        // otherwise it names only the directory.
        String argumentPrefix = javaHome == null ?
                MessageFormat.format(Messages.gradle_running_current_dir, projectDir) :
            MessageFormat.format(Messages.gradle_running_java_home_and_current_dir, javaHome, projectDir);
        // Each list is joined by single spaces, so an empty list contributes an empty string to
        // the command message.
        String joinedArgs = String.join(" ", arguments);
        String joinedJvmArgs = String.join(" ", jvmArguments);
        String joinedTestClasses = String.join(" ", testClasses);
        String joinedCommand = MessageFormat.format(Messages.gradle_running_command, taskPath, joinedArgs, joinedJvmArgs, joinedTestClasses);
        logger.info(marker, MessageFormat.format(Messages.gradle_running_environment, argumentPrefix, joinedCommand));
    }
}
