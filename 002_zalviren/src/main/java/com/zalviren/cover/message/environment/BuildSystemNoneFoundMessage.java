/*
 * Stateless environment message reporting that no build system could be found; it holds no fields,
 * and its fixed text is excluded from JSON output.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class BuildSystemNoneFoundMessage extends EnvironmentMessage {

    @TestingOnly
    public static List<BuildSystemNoneFoundMessage> createTestInstances() {
        return Collections.singletonList(new BuildSystemNoneFoundMessage());
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Can't find any build system";
    }
}
