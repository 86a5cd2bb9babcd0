/*
 * Abstract base for missing-dependency messages: it holds a gradle flag and a list of dependencies
 * copied into a list the base class owns. The one-argument constructor passes an empty list to the
 * two-argument constructor, which Jackson also uses.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseMissingDependencyMessage extends EnvironmentMessage {

    public final boolean gradle;
    /**
     * Created empty with the object and filled by addAll, so later changes to the caller's list do
     * not reach this field.
     */
    public final List<Dependency> dependencies = new ArrayList<>();

    public BaseMissingDependencyMessage(boolean gradle) {
        this(gradle, Collections.emptyList());
    }

    public BaseMissingDependencyMessage(@JsonProperty("gradle") boolean gradle,
                                        @JsonProperty("dependencies") List<Dependency> dependencies) {
        this.gradle = gradle;
        // Copies every entry. A null dependencies argument makes addAll throw
        // NullPointerException.
        this.dependencies.addAll(dependencies);
    }
}
