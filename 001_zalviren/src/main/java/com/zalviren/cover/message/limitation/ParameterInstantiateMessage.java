/*
 * Reports that one parameter of a method or constructor could not be created, recording the
 * method, the parameter's index, its type and an optional name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Message when there is a failure to create a parameter of some type
 */
public class ParameterInstantiateMessage extends LimitationMessage {

    /**
     * The fields use different JSON names in the constructor: paramIndex, paramType and paramName.
     */
    public final MethodSignature method;
    public final int parameterIndex;
    public final ClassName parameterType;
    /**
     * Null when the parameter's name is not known; getMessage then prints nothing in its place.
     */
    @Nullable
    public final String parameterName;

    @JsonCreator
    public ParameterInstantiateMessage(@JsonProperty("method") MethodSignature method,
                                @JsonProperty("paramIndex") int parameterIndex,
                                @JsonProperty("paramType") ClassName parameterType,
                                @JsonProperty("paramName") @Nullable String parameterName) {
        this.method = method;
        this.parameterIndex = parameterIndex;
        this.parameterType = parameterType;
        this.parameterName = parameterName;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Only simple class names are shown. For the samples: name string, index 1 gives parameter
        // string (1) of type, then the simple name of String; a null name gives parameter, two
        // spaces, then (1).
        return "Could not construct an instance of " + method.getSimpleClassName() +
                ". Can't instantiate parameter " + (parameterName != null ? parameterName : "") +
                " (" + parameterIndex +") of type " + parameterType.getSimpleClassName();
    }

    /**
     * @return a fixed list of test instances
     */
    static List<ParameterInstantiateMessage> createTestInstances() {
        try {
            // String has a public constructor taking one String, so the lookup succeeds and
            // provides a real signature for the samples.
            Constructor<?> constructor = String.class.getConstructor(String.class);
            // The two samples differ only in whether the parameter name is given, covering both
            // branches of the name check.
            return Arrays.asList(
                    new ParameterInstantiateMessage(MethodSignature.fromExecutable(constructor), 1,
                            ClassName.fromClass(String.class),"string"),
                    new ParameterInstantiateMessage(MethodSignature.fromExecutable(constructor), 1,
                           ClassName.fromClass(String.class),null)
            );
        } catch (NoSuchMethodException e) {
            // NoSuchMethodException is checked, so it is wrapped rather than declared.
            throw new RuntimeException(e);
        }
    }
}
