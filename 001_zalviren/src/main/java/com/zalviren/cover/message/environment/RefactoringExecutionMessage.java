package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The refactoring command failed to run.
 */
public class RefactoringExecutionMessage extends EnvironmentMessage {

  public final String refactoringCommand;

  /**
   * Holds the whole command line as one string; no cause is recorded.
   */
  public RefactoringExecutionMessage(@JsonProperty("refactoringCommand") String refactoringCommand) {
    this.refactoringCommand = refactoringCommand;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The command is quoted verbatim, e.g. "Failed to run refactoring command 'mvn
    // rewrite.activeRecipes=com.zalviren.cover.refactoring.Recipe'".
    return "Failed to run refactoring command '" + refactoringCommand + "'";
  }

  static List<RefactoringExecutionMessage> createTestInstances() {
    return Collections.singletonList(
        new RefactoringExecutionMessage("mvn rewrite.activeRecipes=com.zalviren.cover.refactoring.Recipe"));
  }
}
