/*
 * Reports a failed Maven install-file goal, keeping the command that was run. The command is bound
 * from the "command" JSON property and appended to the message text.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Message for maven {@code install-file} goal failures.
 */
public class MavenInstallFileMessage extends EnvironmentMessage {
    public final String command;

    public MavenInstallFileMessage(@JsonProperty("command") final String command) {
        this.command = command;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // With the fixture command the text is "Failed to install file into maven repository: mvn
        // install-file file=myfile.jar".
        return "Failed to install file into maven repository: " + command;
    }

    @TestingOnly
    static List<MavenInstallFileMessage> createTestInstances() {
        return singletonList(new MavenInstallFileMessage("mvn install-file file=myfile.jar"));
    }
}
