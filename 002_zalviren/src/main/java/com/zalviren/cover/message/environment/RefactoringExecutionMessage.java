/*
 * Describes a refactoring command that failed to run, storing only the command text; it records no
 * cause, and Jackson rebuilds it from the refactoringCommand property alone.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Error while running the refactoring command.
 */
public class RefactoringExecutionMessage extends EnvironmentMessage {

    public final String refactoringCommand;

    public RefactoringExecutionMessage(@JsonProperty("refactoringCommand") String refactoringCommand) {
        this.refactoringCommand = refactoringCommand;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Quotes the command verbatim inside single quotes, so a null command prints as 'null'.
        return "Failed to run refactoring command '" + refactoringCommand + "'";
    }

    @TestingOnly
    static List<RefactoringExecutionMessage> createTestInstances() {
        return Collections.singletonList(
                new RefactoringExecutionMessage("mvn rewrite.activeRecipes=com.zalviren.cover.refactoring.Recipe"));
    }
}
