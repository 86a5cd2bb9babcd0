/*
 * Holds one compiler diagnostic as an immutable value: the source file and line, an optional
 * message, and an optional enclosing class and method signature. Jackson deserializes it through
 * the annotated five-argument constructor, whose property names match the public fields. The
 * three-argument constructor serves callers that know no class or method. equals and hashCode
 * cover all five fields, so identical diagnostics collapse into one entry in sets and maps.
 */
package com.zalviren.cover.commons.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nullable;

public final class CompilationError {
    public final File sourceFile;
    public final int line;
    @Nullable
    public final String message;
    @Nullable
    public final String className;
    @Nullable
    public final String methodSignature;

    public static final String UNKNOWN_MARKER = "UNKNOWN";

    @JsonIgnore
    public CompilationError(File sourceFile, int line, @Nullable String message) {
        // Passing nulls for class and method makes isMissingMethod return true for every error
        // built this way.
        this(sourceFile, line, message, null, null);
    }

    @JsonCreator
    public CompilationError(
            @JsonProperty("sourceFile") File sourceFile,
            @JsonProperty("line") int line,
            @JsonProperty("message") @Nullable String message,
            @JsonProperty("className") @Nullable String className,
            @JsonProperty("methodSignature") @Nullable String methodSignature) {
        this.sourceFile = sourceFile;
        this.line = line;
        this.message = message;
        this.className = className;
        this.methodSignature = methodSignature;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the class is final, this getClass test accepts the same objects an instanceof
        // test would.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CompilationError rhs = (CompilationError) obj;
        // sourceFile is dereferenced directly, so it is treated as required here, while the three
        // nullable fields go through Objects.equals.
        return line == rhs.line
            && sourceFile.equals(rhs.sourceFile)
            && Objects.equals(message, rhs.message)
            && Objects.equals(className, rhs.className)
            && Objects.equals(methodSignature, rhs.methodSignature);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, which keeps the two consistent.
        return Objects.hash(sourceFile, line, message, className, methodSignature);
    }

    @Override
    public String toString() {
        String classLabel = (className != null) ? className : UNKNOWN_MARKER;
        String methodLabel = (methodSignature != null) ? methodSignature : UNKNOWN_MARKER;
        String messageLabel = (message != null) ? message : "";

        return sourceFile
                + " line:" + line
                + ", class: " + classLabel
                + ", method: " + methodLabel
                + " message: " + messageLabel;
    }

    @JsonIgnore
    public boolean isMissingMethod() {
        // True if either part is null, because a method can only be named when both are present.
        return className == null || methodSignature == null;
    }

    @JsonIgnore
    public String getFullyQualifiedMethodSignature() {
        // Joins the two parts with a dot, so class com.x.A and method foo(int) give
        // com.x.A.foo(int).
        return className + "." + methodSignature;
    }

    @JsonIgnore
    public int getLine() {
        return line;
    }

    @JsonIgnore
    @Nullable
    public String getMessage() {
        return message;
    }

    @JsonIgnore
    @Nullable
    public String getMethodSignature() {
        return methodSignature;
    }
}
