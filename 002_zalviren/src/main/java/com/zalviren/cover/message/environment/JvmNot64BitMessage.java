/*
 * Reports that the running JVM is not a 64-bit implementation; it carries no data, so the test
 * factory needs only a default instance.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Message for jvms that aren't 64-bit compatible.
 */
public class JvmNot64BitMessage extends EnvironmentMessage {
    @JsonIgnore
    @Override
    public String getMessage() {
        return "The current JVM is not a 64-bit implementation";
    }

    @TestingOnly
    static List<JvmNot64BitMessage> createTestInstances() {
        return singletonList(new JvmNot64BitMessage());
    }
}
