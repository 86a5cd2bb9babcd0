package com.zalviren.cover.instrumentation.coverage;

import java.util.Objects;

/**
 * Identifies a method by class name, method name and JVM descriptor. It is used as a hash key, so
 * all three fields take part in equals and hashCode.
 */
public class AgentMethodIdentifier {
    public final String className;
    public final String methodName;

    /**
     * JVM descriptor of this method.
     */
    public final String descriptor;

    public AgentMethodIdentifier(String className, String methodName, String descriptor) {
        // Null is rejected for every field, so equals, hashCode and toJbmcSignature never see a
        // null.
        this.className = Objects.requireNonNull(className);
        this.methodName = Objects.requireNonNull(methodName);
        this.descriptor = Objects.requireNonNull(descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, descriptor);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof AgentMethodIdentifier)) {
            return false;
        }
        AgentMethodIdentifier o = (AgentMethodIdentifier)obj;
        return Objects.equals(className, o.className) &&
                Objects.equals(methodName, o.methodName) &&
                Objects.equals(descriptor, o.descriptor);
    }

    @Override
    public String toString() {
        // This form is for messages only; toJbmcSignature gives the interchange form.
        return String.format("class '%s', method '%s', descriptor '%s'", className, methodName, descriptor);
    }


    /**
     * @return a method identifier in JBMC-compatible signature format
     */
    public String toJbmcSignature() {
        // Neither className nor descriptor is validated here; both are assumed to be well-formed
        // when creating an identifier object.
        return className + "." + methodName + ":" + descriptor;
    }
}
