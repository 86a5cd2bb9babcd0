/*
 * Stateless environment message reporting that the project failed to compile, so tests cannot be
 * written; its fixed text is kept out of JSON, and the single sample has no state.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class CompilationMessage extends EnvironmentMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Diffblue Cover cannot write tests because your project failed to compile.";
    }

    @TestingOnly
    static List<CompilationMessage> createTestInstances() {
        return Collections.singletonList(new CompilationMessage());
    }
}
