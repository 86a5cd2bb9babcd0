/*
 * Reports that a class cannot be reached from a given package, holding the class and the package
 * name that Jackson rebuilds from the className and targetPackage properties.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message to be raised when a class is not accessible from a target package
 */
public class ClassNotAccessibleMessage extends LimitationMessage {

    public final ClassName className;
    public final String targetPackage;

    @JsonCreator
    public ClassNotAccessibleMessage(@JsonProperty("className") ClassName className,
                               @JsonProperty("targetPackage") String targetPackage) {
        this.className = className;
        this.targetPackage = targetPackage;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // For the sample below the text reads Class, then ClassName's toString of foo.pkg.Foo,
        // then is not accessible from bla.pkg.
        return "Class " + className + " is not accessible from " + targetPackage;
    }

    /**
     * @return a fixed list of test instances
     */
    static List<ClassNotAccessibleMessage> createTestInstances() {
        // This sample parses a dotted qualified name rather than passing package and simple name
        // separately.
        return Collections.singletonList(new ClassNotAccessibleMessage(
                ClassName.fromQualifiedName("foo.pkg.Foo"), "bla.pkg"));
    }
}
