/*
 * Reports that the remaining methods of a class were skipped after an earlier method failed,
 * storing the failing Member and the ClassName, both bound by Jackson from the method and
 * className properties.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Member;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Methods of a class skipped due to an error in an earlier method.
 */
public class SkippedDueToPreviousFailureMessage extends EnvironmentMessage {

    public final Member method;
    public final ClassName className;

    public SkippedDueToPreviousFailureMessage(@JsonProperty("method")Member method,
                                              @JsonProperty("className")ClassName className) {
        this.method = method;
        this.className = className;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Both values appear through their own toString inside quotes; the class comes first and
        // the failing method second, the reverse of the constructor's argument order.
        return "Skipped methods in '" +  className + "' due to an error in '" + method + "'";
    }

    @TestingOnly
    static List<SkippedDueToPreviousFailureMessage> createTestInstances() {
        return Collections.singletonList(
                new SkippedDueToPreviousFailureMessage(
                        Member.of("com.example.MyClass", "addIntegers", "(II)I"),
                        new ClassName("com.example", "MyClass")));
    }
}
