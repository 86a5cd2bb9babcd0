/*
 * Reports running out of resources while a given method ran, keeping the Member and the Throwable
 * behind it; Jackson rebuilds it from the method and cause properties.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.Member;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Ran out of resources while running a method.
 */
public class ServiceShutdownMessage extends EnvironmentMessage {

    public final Member method;

    public ServiceShutdownMessage(@JsonProperty("method") Member method,
                                  @JsonProperty("cause") Throwable e) {
        this.method = method;
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The method shows through its own toString inside quotes; the test instance pairs it with
        // an OutOfMemoryError, though any Throwable is accepted.
        return "Out of resources running '" + method + "'";
    }

    @TestingOnly
    static List<ServiceShutdownMessage> createTestInstances() {
        return Collections.singletonList(new ServiceShutdownMessage(
                Member.of("com.example.MyClass", "addIntegers", "(II)I"),
                new OutOfMemoryError()
        ));
    }

}
