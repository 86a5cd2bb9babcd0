/*
 * Reports that building an instance with a chosen constructing method threw an exception. The
 * constructor stores the method name and passes the exception to initCause, and getMessage reads
 * it back through getSerializableCause to join both into one sentence.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Message when there is an exception during the construction of an instance
 * of a class using a method we picked for it
 */
public class ArrangeThrowsMessage extends LimitationMessage {

    public final String constructingMethod;

    @JsonCreator
    public ArrangeThrowsMessage(@JsonProperty("constructingMethod") String constructingMethod,
            @JsonProperty("cause") Throwable e) {
        this.constructingMethod = constructingMethod;
        // The cause must be recorded here, because getMessage has no other source for the
        // exception's name and message.
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        StringBuilder message = new StringBuilder("Could not create an instance of class using ");
        message.append(constructingMethod).append(". An exception has been thrown: ");
        message.append(getSerializableCause().getCauseNameAndMessage());
        return message.toString();
    }

    /**
     * @return a fixed list of test instances
     */
    static List<ArrangeThrowsMessage> createTestInstances() {
        try {
            // getMessage is public and declared on this class, so the lookup finds it; the method
            // serves only to give the samples a real class and method name.
            Method method = ArrangeThrowsMessage.class.getMethod("getMessage");
            MethodSignature methodSignature = MethodSignature.fromExecutable(method);
            String constructingMethod = methodSignature.getClassName() + "." + methodSignature.getMethodName();
            // The two samples cover a cause that has a message and a cause whose message is null.
            return Arrays.asList(
                    new ArrangeThrowsMessage(constructingMethod, new NullPointerException("Test message")),
                    new ArrangeThrowsMessage(constructingMethod, new NullPointerException())
            );
        } catch (NoSuchMethodException e ) {
            // NoSuchMethodException is checked, so it is wrapped to keep this method free of a
            // throws clause.
            throw new RuntimeException(e);
        }
    }
}
