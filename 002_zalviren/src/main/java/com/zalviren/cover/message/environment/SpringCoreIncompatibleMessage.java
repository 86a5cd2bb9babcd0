/*
 * Flags that the Spring Core dependency may not work with another dependency and names a version
 * that fits better. It holds three Jackson-bound Dependency values, builds its text from all
 * three, and as a HealthCheckValue reports the incompatible dependency's version.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

/**
 * Indicates that the Spring Core version may not be compatible with another dependency
 */
public class SpringCoreIncompatibleMessage extends EnvironmentMessage
        implements HealthCheckValue{

    public final Dependency coreDependency;
    public final Dependency incompatibleDependency;
    public final Dependency compatibleDependency;

    public SpringCoreIncompatibleMessage(@JsonProperty("coreDependency")Dependency coreDependency,
                                         @JsonProperty("incompatibleDependency")Dependency incompatibleDependency,
                                         @JsonProperty("compatibleDependency")Dependency compatibleDependency) {
        this.coreDependency = coreDependency;
        this.incompatibleDependency = incompatibleDependency;
        this.compatibleDependency = compatibleDependency;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The text starts with a line break and names coreDependency twice, once as subject and
        // once before the suggested compatible dependency; each Dependency appears through its own
        // toString.
        return String.format("\nString value: %s may not be compatible with %s;\n%s is better suited with: %s.",
                coreDependency,
                incompatibleDependency,
                coreDependency,
                compatibleDependency);
    }

    @TestingOnly
    static List<SpringCoreIncompatibleMessage> createTestInstances() {
        // The test instance pairs Spring Core 5.1.2 with Spring Boot 2.0.2 as incompatible and
        // 2.6.2 as the better fit, so getCheckValue draws on the 2.0.2 dependency.
        return Collections.singletonList( new SpringCoreIncompatibleMessage(
                new Dependency("Spring Core", "org.springframework", "spring-core",
                        new Semver("5.1.2"), DependencyScope.PRODUCTION),
                new Dependency("Spring Boot", "org.springframework.boot", "spring-boot",
                        new Semver("2.0.2"), DependencyScope.PRODUCTION),
                new Dependency("Spring Boot", "org.springframework.boot", "spring-boot",
                        new Semver("2.6.2"), DependencyScope.PRODUCTION))
        );
    }

    @Override
    @JsonIgnore
    public String getCheckValue() {
        // Only the incompatible dependency's version is used, turned into text with toString; a
        // null incompatibleDependency would throw here.
        return incompatibleDependency.getVersion().toString();
    }
}
